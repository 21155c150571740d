package com.symetra.htmlarchive;

import android.content.ActivityNotFoundException;
import android.content.Context;

/** The store links: which store this build targets, and how its links open. */
public final class ExternalLinks {

    /**
     * The store checks match only the AMAZON and ALTERNATIVE strings; any other value fails both.
     */
    static final String GOOGLE_PLAY = "google";
    static final String AMAZON = "amazon";
    static final String ALTERNATIVE = "alternative";

    /** The store this build targets. */
    static String store = GOOGLE_PLAY;

    private ExternalLinks() {
    }

    public static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    public static boolean isAlternativeStore() {
        return ALTERNATIVE.equals(store);
    }

    /** Maps "details?id=PKG" to "android?p=PKG"; any other sublink has no Amazon id (""). */
    public static String toAmazonId(String sublink) {
        String details = "details?id=";
        // For example, "details?id=com.a.b" gives "android?p=com.a.b". The prefix must start the
        // sublink exactly, case included.
        return sublink.startsWith(details) ? "android?p=" + sublink.substring(details.length()) : "";
    }

    /** The alternative store's URL followed by the sublink, or null while no URL is set. */
    public static String getAlternativeStoreUrl(Context context, String sublink) {
        String storeUrl = context.getString(R.string.alternative_store_url);
        // An empty resource string means no alternative store is set, so callers must handle null.
        return storeUrl.length() == 0 ? null : storeUrl + sublink;
    }

    /** Views the primary URI, or the fallback when no app takes the primary. */
    public static void openWithFallback(Context context, String primaryUri, String fallbackUri) {
        try {
            IntentHelper.openUrl(context, primaryUri);
        } catch (ActivityNotFoundException e) {
            // The fallback has no catch: if no app takes it either, ActivityNotFoundException
            // reaches the caller.
            IntentHelper.openUrl(context, fallbackUri);
        }
    }
}
