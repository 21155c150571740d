/*
 * Prints rather than asserts. It builds the launcher through Robolectric and lists its rows
 * numbered from 1. When the open property names a row, it clicks that row and reports the result.
 * A started intent with no component is printed as its action and data. One that names a class is
 * built as that activity, and its title and the WebView's last loaded URL are printed.
 */
package com.symetra.htmlarchive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android would, with Robolectric as the host: prints the launcher's title
 * and entries and, given -Dopen=N, taps entry N and prints what opened.
 * Run with: mvn -q test -Dtest=LaunchApp [-Dopen=N]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started: " + main.getTitle());
        ListView list = (ListView) main.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
        }
        // Without the property, or with it empty, only the list is printed.
        String open = System.getProperty("open");
        if (open == null || open.isEmpty()) {
            return;
        }
        // The property is 1-based to match the printout, so 1 clicks position 0; a value that
        // isn't a number throws NumberFormatException.
        shadowOf(list).performItemClick(Integer.parseInt(open) - 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null) {
            System.out.println("Opened nothing");
        } else if (started.getComponent() == null) {
            System.out.println("Started: " + started.getAction() + " " + started.getDataString());
        } else {
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // The started intent is passed to the built activity so any extras it carries reach
            // the screen.
            Activity activity = Robolectric.buildActivity(screen, started).setup().get();
            WebView webView = (WebView) activity.findViewById(R.id.webView1);
            System.out.println("Opened " + screen.getSimpleName() + ": " + activity.getTitle()
                    + ", page " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
