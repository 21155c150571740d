package com.symetra.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The 17 archive screens, each through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    static final class Screen {
        final Class<? extends AppCompatActivity> type;
        final int title;

        Screen(Class<? extends AppCompatActivity> type, int title) {
            this.type = type;
            this.title = title;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    static final Screen[] SCREENS = {
            new Screen(Html49738.class, R.string.Html49738_activity_title),
            new Screen(Html49892.class, R.string.Html49892_activity_title),
            new Screen(Html49893.class, R.string.Html49893_activity_title),
            new Screen(Html49894.class, R.string.Html49894_activity_title),
            new Screen(Html49895.class, R.string.Html49895_activity_title),
            new Screen(Html49896.class, R.string.Html49896_activity_title),
            new Screen(Html49897.class, R.string.Html49897_activity_title),
            new Screen(Html49898.class, R.string.Html49898_activity_title),
            new Screen(Html49899.class, R.string.Html49899_activity_title),
            new Screen(Html49900.class, R.string.Html49900_activity_title),
            new Screen(Html49901.class, R.string.Html49901_activity_title),
            new Screen(Html49902.class, R.string.Html49902_activity_title),
            new Screen(Html49903.class, R.string.Html49903_activity_title),
            new Screen(Html49905.class, R.string.Html49905_activity_title),
            new Screen(Html49906.class, R.string.Html49906_activity_title),
            new Screen(Html49907.class, R.string.Html49907_activity_title),
            new Screen(Html49908.class, R.string.Html49908_activity_title)
    };

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (Screen screen : SCREENS) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final Screen screen;

    public ScreensTest(Screen screen) {
        this.screen = screen;
    }

    private String page() {
        return "file:///android_asset/" + screen.type.getSimpleName() + "/index.html";
    }

    @Test
    public void opensWithItsTitleItsOwnPageAndNoAd() {
        AppCompatActivity activity = Robolectric.buildActivity(screen.type).setup().get();
        assertEquals(activity.getString(screen.title), activity.getSupportActionBar().getTitle().toString());
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        assertEquals(page(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }
}
