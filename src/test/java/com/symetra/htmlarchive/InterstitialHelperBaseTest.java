/*
 * Robolectric tests for InterstitialHelperBase. A stub subclass fixes the ad state and whether its
 * ad shows, counts runs of the pending action, and records how many runs had happened when the
 * helper tried the ad. The tests check when the action runs for each AdState value and that
 * repeated close or failure callbacks don't run it twice. They also check that with no ad it has
 * run once after the failure callback, that the stored event count lies in 2 to 4, and that the
 * audio receiver captures an item only while a pause is awaited.
 */
package com.symetra.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** An interstitial whose ad shows, or not, as the test says. */
    private static final class Interstitial extends InterstitialHelperBase {
        final int state;
        final boolean adShows;
        int runs;
        /**
         * Stays -1 until tryShowAd is called, then holds the run count at that moment, showing
         * whether the action ran before the ad.
         */
        int runsBeforeTheAd = -1;

        Interstitial(int state, boolean adShows) {
            this.state = state;
            this.adShows = adShows;
        }

        @Override
        protected int getAdState() {
            return state;
        }

        @Override
        protected boolean tryShowAd() {
            runsBeforeTheAd = runs;
            return adShows;
        }

        @Override
        protected boolean showAd(Activity activity) {
            return adShows;
        }

        @Override
        protected boolean isAdReady() {
            return adShows;
        }

        boolean show() {
            return showInterstitial(new Runnable() {
                @Override
                public void run() {
                    runs++;
                }
            });
        }
    }

    @Test
    public void thePendingActionRunsOnceWhenItsStateSays() {
        // RUN_IMMEDIATELY runs the action before trying the ad (one run by then), and the later
        // close doesn't run it again.
        Interstitial immediately = new Interstitial(AdState.RUN_IMMEDIATELY, true);
        assertTrue(immediately.show());
        assertEquals(1, immediately.runsBeforeTheAd);
        immediately.onAdClosed();
        assertEquals(1, immediately.runs);

        // RUN_AFTER_SHOW tries the ad first (zero runs by then) and runs the action once the show
        // succeeds; the close adds no run.
        Interstitial afterShow = new Interstitial(AdState.RUN_AFTER_SHOW, true);
        afterShow.show();
        assertEquals(0, afterShow.runsBeforeTheAd);
        assertEquals(1, afterShow.runs);
        afterShow.onAdClosed();
        assertEquals(1, afterShow.runs);

        // RUN_ON_CLOSE ignores a show failure and runs only on the first of two closes.
        Interstitial onClose = new Interstitial(AdState.RUN_ON_CLOSE, true);
        onClose.show();
        onClose.onAdShowFailed();
        assertEquals(0, onClose.runs);
        onClose.onAdClosed();
        onClose.onAdClosed();
        assertEquals(1, onClose.runs);

        // RUN_ON_CLOSE_OR_FAILURE waits after a successful show, then runs on the failure and not
        // again on the close.
        Interstitial onCloseOrFailure = new Interstitial(AdState.RUN_ON_CLOSE_OR_FAILURE, true);
        onCloseOrFailure.show();
        assertEquals(0, onCloseOrFailure.runs);
        onCloseOrFailure.onAdShowFailed();
        onCloseOrFailure.onAdClosed();
        assertEquals(1, onCloseOrFailure.runs);
    }

    @Test
    public void withNoAdThePendingActionRunsRightAway() {
        for (int state : new int[] {AdState.RUN_IMMEDIATELY, AdState.RUN_AFTER_SHOW, AdState.RUN_ON_CLOSE,
                AdState.RUN_ON_CLOSE_OR_FAILURE}) {
            // With adShows false, show returns false for every state, and after the failure
            // callback the action has run exactly once.
            Interstitial noAd = new Interstitial(state, false);
            assertFalse(noAd.show());
            noAd.onAdShowFailed();
            assertEquals(1, noAd.runs);
        }
    }

    @Test
    public void theEventCountIsTwoToFourAndStored() {
        Context context = RuntimeEnvironment.getApplication();
        Set<Integer> counts = new HashSet<Integer>();
        // With 200 draws each of 2, 3 and 4 is near certain to appear; every draw must also equal
        // the value saved under interstitialAdEventCount.
        for (int i = 0; i < 200; i++) {
            int count = InterstitialHelperBase.randomizeEventCount(context);
            assertEquals(count, context.getSharedPreferences("com.symetra.tk.interstitial", Context.MODE_PRIVATE)
                    .getInt("interstitialAdEventCount", 0));
            counts.add(count);
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(2, 3, 4)), counts);
    }

    @Test
    public void aPauseIsCapturedOnlyWhileAwaited() {
        AudioItem earlier = new AudioItem();
        // An earlier item sits in pendingAudio and no pause is awaited, so a Paused broadcast
        // leaves that item in place.
        InterstitialHelperBase.pendingAudio = earlier;
        InterstitialHelperBase.audioPaused = false;
        Intent paused = new Intent("").putExtra("", AudioService.PlaybackState.Paused.name());
        new InterstitialHelperBase.AudioServiceReceiver().onReceive(RuntimeEnvironment.getApplication(), paused);
        assertSame(earlier, InterstitialHelperBase.pendingAudio);

        // Once a pause is awaited, the same broadcast replaces pendingAudio with the intent's
        // parcelable extra and clears the flag, so only one pause is captured.
        InterstitialHelperBase.audioPaused = true;
        new InterstitialHelperBase.AudioServiceReceiver().onReceive(RuntimeEnvironment.getApplication(), paused);
        assertSame(paused.getParcelableExtra(""), InterstitialHelperBase.pendingAudio);
        assertFalse(InterstitialHelperBase.audioPaused);
    }
}
