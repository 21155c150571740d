package com.symetra.htmlarchive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Hands links that the WebView should not load to other apps. */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** True for "intent:" URLs, which name the intent to start. */
    public static boolean canHandleUrl(String url) {
        // Case-sensitive, so "INTENT:" is not matched.
        return url.startsWith("intent:");
    }

    /** Starts the intent an "intent:" URL describes; false when it can't be parsed or started. */
    public static boolean handleUrl(Activity activity, String url) {
        try {
            // URI_INTENT_SCHEME reads the action, data and extras from the "#Intent;...;end" part
            // of the URL.
            activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs NEW_TASK, because there is no
        // task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
