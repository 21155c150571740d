/*
 * Runs a caller's pending action around an interstitial ad, with the timing chosen by the
 * subclass's getAdState. showInterstitial stores the action and tries to show an ad. The action
 * then runs at once, after the show, or later when the subclass reports a close or a show failure
 * through onAdClosed or onAdShowFailed. runPendingAction clears the action after running it, so
 * each stored action runs at most once. Static helpers keep a randomized event count in private
 * preferences, and a nested broadcast receiver records a paused audio item in shared static
 * fields.
 */
package com.symetra.htmlarchive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public abstract class InterstitialHelperBase {

    private Runnable pendingAction;
    boolean enabled = true;
    static AudioServiceReceiver audioReceiver;
    static AudioItem pendingAudio;
    static boolean audioPaused;
    static Context appContext;

    /**
     * nextInt(3) yields 0 to 2, so the stored and returned count is always 2, 3 or 4; it is
     * persisted before being returned.
     */
    static int randomizeEventCount(Context context) {
        // random count from 2 to 4
        final Random random = new Random();
        final int newCount = (random.nextInt(3) + 2);
        saveEventCount(context, newCount);
        return newCount;
    }

    static void saveEventCount(Context context, int newCount) {
        // The count lives in a private preferences file; apply writes asynchronously, so the
        // method returns before the value reaches disk.
        final SharedPreferences preferences = context.getSharedPreferences("com.symetra.tk.interstitial", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("interstitialAdEventCount", newCount);
        editor.apply();
    }

    /**
     * Nulling after the run makes any later call a no-op until showInterstitial stores a new
     * action.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean tryShowAd();

    protected abstract boolean showAd(final Activity activity);

    protected abstract boolean isAdReady();

    protected void onActivityPrepared(Activity activity) {
    }

    /**
     * A close runs the action under RUN_ON_CLOSE and RUN_ON_CLOSE_OR_FAILURE; AdLoader is notified
     * in every state.
     */
    protected final void onAdClosed() {
        if (getAdState() == AdState.RUN_ON_CLOSE || getAdState() == AdState.RUN_ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    /**
     * A failed show runs the action only under RUN_ON_CLOSE_OR_FAILURE; under RUN_ON_CLOSE the
     * action stays stored here.
     */
    protected final void onAdShowFailed() {
        if (getAdState() == AdState.RUN_ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    /**
     * Returns what tryShowAd reported. If no ad was shown, the action runs now whatever the state;
     * for example, RUN_ON_CLOSE with no ad ready runs it immediately. Under RUN_IMMEDIATELY it has
     * already run, so the later runPendingAction finds nothing.
     */
    public final boolean showInterstitial(Runnable pendingAction) {
        this.pendingAction = pendingAction;

        if (this.getAdState() == AdState.RUN_IMMEDIATELY) {
            this.runPendingAction();
            AdLoader.onInterstitialDone();
        }

        final boolean adShown = tryShowAd();

        if (!adShown || (this.getAdState() == AdState.RUN_AFTER_SHOW)) {
            this.runPendingAction();
            AdLoader.onInterstitialDone();
        }

        return adShown;
    }

    /**
     * On a Paused playback broadcast while audioPaused is set, it stores the broadcast's audio
     * item in pendingAudio and clears the flag. No other playback state is acted on.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("".equals(intent.getAction())) {
                    String extra = intent.getStringExtra("");
                    switch (AudioService.PlaybackState.valueOf(extra)) {
                        case Paused:
                            if (audioPaused) {
                                pendingAudio = intent.getParcelableExtra("");
                                audioPaused = false;
                            }
                            break;
                    }
                }
            }
        }
    }
}
