/*
 * Checks, under Robolectric, which address each store link opens for the store picked in the
 * static ExternalLinks.store field, and what happens when no activity can take that address. Each
 * test sets the store and fires Market116934 (the app's details page) or Market116977 (the
 * developer page). It fires them against the application or against a context with one string
 * overridden. It then reads the next started activity's data string or the latest toast.
 */
package com.symetra.htmlarchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    /**
     * Started activities and toasts are recorded on this application's shadow, so opened() reads
     * from here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void targetGooglePlayAgain() {
        // ExternalLinks.store is static and outlives a test, so without this reset a test that
        // picks Amazon or the alternative store would change every later test.
        ExternalLinks.store = ExternalLinks.GOOGLE_PLAY;
    }

    /** The app, with one string resource read as the given value. */
    private Context withString(final int id, final String value) {
        final Resources base = app.getResources();
        // Only getString for the given id is replaced, and every other id falls through to the
        // real resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int resId) {
                return resId == id ? value : super.getString(resId);
            }
        };
        return new ContextWrapper(app) {
            // Returning the wrapper itself means code that reaches for the application context
            // still sees the overridden string rather than the unwrapped app.
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private String opened() {
        // This pops the next recorded start, and null means nothing was started, as when a link is
        // refused.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** Only web pages can be opened from here on. */
    static void onlyABrowserIsInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that no registered activity resolves fails
        // instead of being recorded, which pushes the code under test onto its fallback.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter webPages = new IntentFilter(Intent.ACTION_VIEW);
        webPages.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the http scheme is registered, so market: and amzn: links don't resolve while http
        // links do.
        webPages.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, webPages);
    }

    @Test
    public void theLaunchersStoreEntriesOpenTheStore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        // List positions 17 and 18 are the store entries, and a click records the started intent
        // on the activity's shadow.
        shadowOf(list).performItemClick(17);
        assertEquals("market://details?id=com.symetra.htmlarchive", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(list).performItemClick(18);
        assertEquals("market://developer?id=symetra", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void googlePlayFallsBackToItsWebPages() {
        onlyABrowserIsInstalled();
        new Market116934().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.symetra.htmlarchive", opened());
        new Market116977().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=symetra", opened());
        // The sublink resource replaces the path after /store/, so "search?q=archive" gives
        // .../store/search?q=archive.
        new Market116934().runIntent(withString(R.string.Market116934_sublink, "search?q=archive"));
        assertEquals("http://play.google.com/store/search?q=archive", opened());
    }

    @Test
    public void amazonOpensAppLinksAndRefusesOthers() {
        ExternalLinks.store = ExternalLinks.AMAZON;
        // Activity checking is still off here, so the amzn: link is recorded without needing to
        // resolve.
        new Market116934().runIntent(app);
        assertEquals("amzn://apps/android?p=com.symetra.htmlarchive", opened());

        onlyABrowserIsInstalled();
        new Market116934().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.symetra.htmlarchive", opened());

        new Market116977().runIntent(app);
        // The developer link has no Amazon form, so nothing starts and the unable-to-open toast is
        // shown instead.
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlternativeStoreOpensOnlyOnceItsUrlIsSet() {
        ExternalLinks.store = ExternalLinks.ALTERNATIVE;
        new Market116934().runIntent(app);
        // With the alternative store's URL unset, nothing opens and no toast appears either.
        assertNull(opened());
        assertEquals(0, ShadowToast.shownToastCount());

        new Market116977().runIntent(withString(R.string.alternative_store_url, "http://store.example/"));
        assertEquals("http://store.example/developer?id=symetra", opened());
    }
}
