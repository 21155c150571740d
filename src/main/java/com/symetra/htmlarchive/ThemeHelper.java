package com.symetra.htmlarchive;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme resource id the activity runs with (its own, or else the application's). */
    public static int getThemeId(Activity activity) {
        try {
            // getThemeResource gives the activity's own theme, or the application's when the
            // activity sets none.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    /** The theme's window background colour. */
    public static int getWindowColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the colour itself. It
        // stays 0 if the theme lacks the attribute.
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }
}
