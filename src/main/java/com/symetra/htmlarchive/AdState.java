/*
 * Int codes that say when an interstitial's pending action runs, relative to its ad showing,
 * closing or failing.
 */
package com.symetra.htmlarchive;

/** When an interstitial's pending action runs. */
public final class AdState {
    public static final int RUN_IMMEDIATELY = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_CLOSE = 2;
    public static final int RUN_ON_CLOSE_OR_FAILURE = 3;

    private AdState() {
    }
}
