/*
 * Parameterized Robolectric tests run once per archive screen, each built from its own class
 * rather than through the launcher. They check the toolbar title and start page, and how the
 * WebViewClient routes links to other apps, to fallbacks or in place. They also cover the refresh
 * progress indicator, Back and Up, downloads, geolocation prompts and permission results, the
 * database quota, navigation-page extras and state restore. Most tests call start, which sets the
 * activity and webView fields that client and nextStarted read, so those helpers work only after
 * start or an equivalent assignment.
 */
package com.symetra.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 17 archive screens, each through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Pairs a screen class with its title string id; MainActivityTest also reads these pairs, in
     * launcher order.
     */
    static final class Screen {
        final Class<? extends AppCompatActivity> type;
        final int title;

        Screen(Class<? extends AppCompatActivity> type, int title) {
            this.type = type;
            this.title = title;
        }

        @Override
        public String toString() {
            // Gives each parameterized run a readable name through the {0} pattern on screens().
            return type.getSimpleName();
        }
    }

    /** The screens that refuse a navigation page with a ".." segment. */
    static final List<Class<?>> CHECK_PATH = Arrays.<Class<?>>asList(Html49738.class, Html49896.class,
            Html49898.class, Html49902.class, Html49906.class, Html49908.class);

    /**
     * Kept in the launcher's list order, which MainActivityTest relies on when it matches row
     * titles by index.
     */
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

    /**
     * Wraps each screen in a one-element array; the runner passes it to the constructor, giving
     * one set of test runs per screen.
     */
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

    /**
     * The asset URL a screen loads first: the folder named after its class under android_asset,
     * then index.html.
     */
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

    private AppCompatActivity activity;
    private WebView webView;

    /**
     * Builds and sets up the screen with the given intent (null for a plain start) and keeps the
     * activity and WebView for the helpers below.
     */
    private AppCompatActivity start(Intent intent) {
        activity = Robolectric.buildActivity(screen.type, intent).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        return activity;
    }

    private WebViewClient client() {
        // The client the screen installed on its WebView; calling it directly exercises the
        // screen's routing without a real page load.
        return shadowOf(webView).getWebViewClient();
    }

    private Intent nextStarted() {
        // Takes the next intent the activity started, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** From here on, an intent that no declared or registered activity takes throws. */
    private static void noAppTakesIntents() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void linksForOtherAppsStartThem() {
        start(null);
        // An intent: URL is parsed into the intent it names, so the started intent carries the
        // SCAN action.
        assertTrue(client().shouldOverrideUrlLoading(webView, "intent:#Intent;action=com.example.SCAN;end"));
        assertEquals("com.example.SCAN", nextStarted().getAction());

        // tel: starts the dialer with ACTION_DIAL and the same data, not ACTION_VIEW.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:123"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // mailto, geo, market and vnd.youtube links each start ACTION_VIEW on the unchanged URL.
        for (String url : new String[] {"mailto:a@example.com", "geo:1,2", "market://details?id=x",
                "vnd.youtube:abc"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void linksWithNoAppToTakeThemFallBack() {
        start(null);
        noAppTakesIntents();
        // With no app to take them, tel: shows the dialer-unavailable toast, while the other
        // schemes are loaded into the WebView itself.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());

        for (String url : new String[] {"mailto:a@example.com", "geo:1,2", "market://details?id=x",
                "vnd.youtube:abc"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        }
        // An intent: URL that no app takes is loaded in place like any other link.
        String intentUrl = "intent:#Intent;action=com.example.SCAN;end";
        assertTrue(client().shouldOverrideUrlLoading(webView, intentUrl));
        assertEquals(intentUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void webLinksLoadInPlace() {
        start(null);
        // An http link loads in the WebView and starts no other app; returning true tells the
        // WebView the client has handled it.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://example.com/a"));
        assertEquals("http://example.com/a", shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted());

        webView.loadUrl("http://example.com/b");
        assertTrue(client().shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("http://example.com/a", shadowOf(webView).getLastLoadedUrl());

        // This asset URL returns false, leaving the load to the WebView, and the client loads
        // nothing itself.
        assertFalse(client().shouldOverrideUrlLoading(webView, "file:///android_asset/webkit/"));
        assertEquals("http://example.com/a", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The refresh item from the menu the activity built; while a page loads, its action view is a
     * progress bar.
     */
    private MenuItem refreshItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void refreshShowsProgressWhileAPageLoadsAndReloads() {
        start(null);
        // onPageStarted puts a ProgressBar in the refresh item, and onPageFinished removes it,
        // leaving null.
        client().onPageStarted(webView, page(), null);
        assertTrue(MenuItemCompat.getActionView(refreshItem()) instanceof ProgressBar);
        client().onPageFinished(webView, page());
        assertNull(MenuItemCompat.getActionView(refreshItem()));

        // Selecting refresh is handled and reloads the WebView once.
        assertTrue(activity.onOptionsItemSelected(refreshItem()));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void progressShowsForAPageStartedBeforeTheMenuWasBuilt() {
        // Only create runs here, so the page starts before the options menu exists; the progress
        // bar must still appear once the rest of the lifecycle builds the menu.
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screen.type).create();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        client().onPageStarted(webView, page(), null);
        controller.start().postCreate(null).resume().visible();
        assertTrue(MenuItemCompat.getActionView(refreshItem()) instanceof ProgressBar);
    }

    @Test
    public void backGoesThroughThePageHistoryFirst() {
        start(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back steps the WebView back when it can and consumes the key; when it can't, onKeyDown
        // still returns true but makes no further goBack call.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void downloadsOpenInAViewerOrElseAsAUrl() {
        start(null);
        String url = "http://example.com/file.pdf";
        // A download starts ACTION_VIEW on the URL, typed with its MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());

        // After StoreLinksTest.onlyABrowserIsInstalled, the started intent carries the URL with no
        // MIME type.
        StoreLinksTest.onlyABrowserIsInstalled();
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent opened = nextStarted();
        assertEquals(url, opened.getDataString());
        assertNull(opened.getType());
    }

    /**
     * Records each answer as origin, allow and retain, so a test can check both what was answered
     * and how many times.
     */
    private static final class Answers implements GeolocationPermissions.Callback {
        final List<String> given = new ArrayList<String>();

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            given.add(origin + " " + allow + " " + retain);
        }
    }

    @Test
    public void geolocationPromptsAreDeniedWhileOff() {
        start(null);
        Answers answers = new Answers();
        // With geolocation off, the prompt is answered at once: denied and not retained.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a", answers);
        assertEquals(Arrays.asList("http://a false false"), answers.given);
    }

    @Test
    public void aPermissionResultAnswersThePendingPromptOnce() {
        // Granted, denied and empty results should answer the prompt with allow, deny and deny.
        String[] location = {"android.permission.ACCESS_FINE_LOCATION"};
        int[][] results = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        String[] expected = {"http://a true false", "http://a false false", "http://a false false"};
        for (int i = 0; i < results.length; i++) {
            start(null);
            // Geolocation is turned on through its private field, so the prompt requests the
            // permission with request code 1 and waits instead of answering.
            ReflectionHelpers.setField(activity, "geolocationEnabled", true);
            Answers answers = new Answers();
            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a", answers);
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            // A result for request code 2 is ignored; the first result for code 1 answers the
            // prompt, and the repeat finds nothing pending.
            activity.onRequestPermissionsResult(2, location, results[i]);
            assertTrue(answers.given.isEmpty());
            activity.onRequestPermissionsResult(1, location, results[i]);
            activity.onRequestPermissionsResult(1, location, results[i]);
            assertEquals(Arrays.asList(expected[i]), answers.given);
        }
    }

    @Test
    public void theDatabaseQuotaIsTwiceTheEstimate() {
        start(null);
        final long[] quota = new long[1];
        // An estimated size of 5000 should give a quota of 10000.
        shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota("http://a", "db", 100, 5000, 100,
                new WebStorage.QuotaUpdater() {
                    @Override
                    public void updateQuota(long newQuota) {
                        quota[0] = newQuota;
                    }
                });
        assertEquals(10000, quota[0]);
    }

    /**
     * Starts the screen with the extra that names a page inside its own asset folder.
     */
    private Intent navigateTo(String page) {
        return new Intent(RuntimeEnvironment.getApplication(), screen.type)
                .putExtra("com.symetra.tk.NAVIGATION_PAGE", page);
    }

    @Test
    public void aNavigationPageLoadsFromTheScreensOwnFolder() {
        // The page path is appended to the screen's own folder.
        start(navigateTo("/sub/page.html"));
        String folder = "file:///android_asset/" + screen.type.getSimpleName();
        assertEquals(folder + "/sub/page.html", shadowOf(webView).getLastLoadedUrl());
        // Only the CHECK_PATH screens are held to this: a .. segment, literal or percent-encoded
        // in either case, makes them load their index page instead.
        if (CHECK_PATH.contains(screen.type)) {
            for (String page : new String[] {"/../Html49892/index.html", "/a/%2E%2E/%2e%2e/x.html"}) {
                start(navigateTo(page));
                assertEquals(page(), shadowOf(webView).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void aRecreatedScreenRestoresItsPages() {
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screen.type).setup();
        WebView before = (WebView) controller.get().findViewById(R.id.webView1);
        // A second history entry is added so the restored page can be told apart from the start
        // page.
        shadowOf(before).pushEntryToHistory("file:///android_asset/" + screen.type.getSimpleName() + "/other.html");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The activity's own views are saved beside the pages.
        assertNotNull(saved.getBundle("android:viewHierarchyState"));
        // After recreate, the new WebView's current URL is the pushed page, which shows the
        // history was saved and restored.
        controller.recreate();
        webView = (WebView) controller.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/" + screen.type.getSimpleName() + "/other.html", webView.getUrl());
    }

    @Test
    public void upReturnsToTheLauncher() {
        start(null);
        // Archive screens show Up; choosing it starts MainActivity with CLEAR_TOP and finishes
        // this screen.
        int options = activity.getSupportActionBar().getDisplayOptions();
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent parent = nextStarted();
        assertEquals(MainActivity.class.getName(), parent.getComponent().getClassName());
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
