/*
 * Stand-in for the ad network: ads are not rebuilt here. It serves no ad, so the ad area is
 * hidden, and no interstitial is ever waiting to be told it is done.
 */
package com.symetra.htmlarchive;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** No ad is served: the ad area is hidden. */
    public static void loadAds(Activity activity, LinearLayout adLayout, AdConfig config) {
        adLayout.setVisibility(View.GONE);
    }

    /** Nothing waits on an interstitial. */
    public static void onInterstitialDone() {
    }
}
