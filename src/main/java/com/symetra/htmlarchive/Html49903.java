/*
 * Shows HTML pages bundled in the app's assets inside a WebView, in a toolbar activity that also
 * loads ads. onCreate configures the WebView and attaches two clients. NavigationClient decides
 * for each link whether it stays in the view or goes to another app as an intent. ChromeClient
 * answers storage quota and geolocation prompts. The clients share state with the activity:
 * pageLoading and refreshItem drive the refresh spinner, and geoCallback and geoOrigin hold a
 * pending geolocation answer until the permission flow resolves it. Lifecycle methods pause,
 * resume and destroy the WebView and start or stop cookie syncing along with the activity.
 */
package com.symetra.htmlarchive;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html49903 extends AndromoActivity
{
    /**
     * Request code that ChromeClient passes to requestPermissions and that
     * onRequestPermissionsResult matches; results for any other code go to the superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means unset; onCreate looks up the theme only when the field still holds -1.
     */
    int themeId = -1;
    WebView webView;
    private int savedIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading passes non-asset URLs to IntentHelper.openUrl instead of
     * loading them in the WebView.
     */
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate for the WebView setting and in ChromeClient; while false, every geolocation
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for zoom controls, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation answer, stored only while the runtime permission is being requested;
     * onRequestPermissionsResult invokes it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a no-argument WebView method by name, ignoring it if it is not available.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included; any lookup or
                // invocation failure is swallowed, so the lifecycle call is skipped instead of
                // crashing the activity.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is inflated, so every spinner update
     * checks it for null first.
     */
    MenuItem refreshItem;
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress view; onPageFinished sets
            // the action view back to null to restore the icon.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // themeId is looked up only once; a value already set before onCreate is kept.
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Html49903_activity_title);

        // Creates the CookieSyncManager instance that onPause, onResume and onPageFinished later
        // get through getInstance().
        CookieSyncManager.createInstance(this);

        this.webView = ((WebView)this.findViewById(R.id.webView1));

        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        // Use our custom client to
        // forward navigation events
        // to Android intents
        this.webView.setWebViewClient(new NavigationClient());

        // enable JavaScript and other features
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, e.g. package "com.example.app" gives
        // "/data/data/com.example.app/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // The plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable Zoom
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // With zoom enabled, pinch zoom works but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);

        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // Hand the download to an app that can view it
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // Pairing the URL with its MIME type lets Android pick an app registered for that
                // content type.
                viewIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    // When no activity accepts the typed view intent, the plain URL goes to
                    // IntentHelper.openUrl instead.
                    IntentHelper.openUrl(Html49903.this.webView.getContext(), url);
                }
            }
        });

        // If the activity was called from a navigation page, load the given page
        String pageUrl = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
        }
        if (pageUrl != null && !pageUrl.equals(""))
        {
            pageUrl = "file:///android_asset/Html49903" + pageUrl;
            this.webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState wrote into this bundle, so
            // no fresh load is needed.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html49903_webview_content));
        }

        LinearLayout adContent =  (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads go into the layout's contentAdLayout container with the CONTENT configuration.
        AdLoader.loadAds(this, adContent, AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page-load callbacks can swap this item's icon for a spinner.
        refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the superclass teardown has run.
        this.webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Did the user hit the back key and can we go back?
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (this.webView != null)
            {
                // Reload triggers onPageStarted again, which brings the spinner back.
                this.webView.reload();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Handle WebView
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while the activity is paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // Answers only when a callback is pending; otherwise control falls through to the
                // superclass.
                if (this.geoCallback != null && this.geoOrigin != null) {
                    boolean allow;
                    // An empty grantResults array, as in a cancelled request, counts as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        allow = true;
                    } else {
                        allow = false;
                    }
                    // The third argument is false, so the WebView does not keep the decision and
                    // asks again on the next prompt.
                    this.geoCallback.invoke(this.geoOrigin, allow, false);
                    // Both fields are cleared so a later result with this request code cannot
                    // invoke the same callback twice.
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    break;
                }
                // fall through
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handle WebView
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves the activity's own state, then the WebView state is saved.
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate later passes to
        // restoreState.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * This class is used to forward appropriate navigation events to the Android Intents system
     *
     * When navigation event occurs you can choose to override it
     * by doing something else, you can also completely cancel
     * navigation events
     */
    private final class NavigationClient extends WebViewClient
    {
        /**
         * The last URL that was loaded or sent to an intent; a navigation to about:blank reloads
         * this instead. Starts empty.
         */
        String lastUrl = "";


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            Html49903.this.pageLoading = false;
            if (Html49903.this.refreshItem != null) {
                MenuItemCompat.setActionView(Html49903.this.refreshItem, null);
            }
            // Flushes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            Html49903.this.pageLoading = true;
            // Sets the flag before updating the spinner, so a menu inflated later still sees that
            // a load is running.
            Html49903.this.showRefreshProgress();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Only inspect the scheme of non-empty URLs
            if (url != null && !url.equals(""))
            {
                // Use the internal URL handler
                // to build a URL object we can
                // use to parse the scheme from
                Uri uri = Uri.parse(url);

                // Read the scheme out of our URL
                String scheme = null;
                if (uri != null)
                {
                    scheme = uri.getScheme();
                }

                // IntentHelper gets the first chance at the URL; if it cannot handle it, or
                // returns false, the scheme checks below run.
                if (IntentHelper.canHandleUrl(url))
                {
                    if (IntentHelper.handleUrl(Html49903.this, url))
                    {
                        return true;
                    }
                }

                if (scheme != null)
                {
                    // Handle dialing a phone number
                    if (scheme.equals("tel"))
                    {
                        try
                        {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            Html49903.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e)
                        {
                            // If no dialer is available, a toast is shown and the URL is consumed
                            // without being loaded.
                            Toast.makeText(Html49903.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    // Hand mail, map and store links to other apps
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
                    {
                        try
                        {
                            // Mail, map and store links open in another app; if none can be
                            // started, the WebView loads the URL itself.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html49903.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            // YouTube links use the same rule: open in an app if possible,
                            // otherwise load in place.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html49903.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // Every path in this branch returns true, so the WebView never continues the
            // navigation by itself.
            if (Html49903.this.openExternally)
            {
                try
                {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        }
                        catch (ActivityNotFoundException e) {
                            // No handlers for URL, load in browser
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    else {
                        // Allow WebView to open local file
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                }
                catch (Exception e)
                {
                    // Any other exception from the external handoff falls back to loading the URL
                    // in place.
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            }
            else
            {
                // In in-app mode every URL except this asset path is loaded by hand and consumed.
                if (!url.equals("file:///android_asset/webkit/"))
                {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        // lastUrl is updated only for real pages, never for about:blank.
                        lastUrl = url;
                    }
                    else {
                        // Go back to the last loaded URL instead of a blank page
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }
            // Reached only when openExternally is false and the URL is exactly the asset webkit
            // path; returning false lets the WebView load it itself.
            return false;
        }
    }

    /**
     * Handles database quota and geolocation permission requests.
     */
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url,
                                                  String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: geolocation off means deny, permission already held means
            // allow, otherwise the callback is stored and the permission is requested.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html49903.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored because the answer arrives asynchronously, in
                    // onRequestPermissionsResult or in a dialog listener.
                    Html49903.this.geoCallback = callback;
                    Html49903.this.geoOrigin = origin;
                    // The rationale dialog appears only when the system reports that an
                    // explanation should be shown before asking again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49903.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the system permission request; its result
                                        // comes back through onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html49903.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                REQUEST_LOCATION_PERMISSION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the request right away without asking the
                                        // system.
                                        Html49903.this.geoCallback.invoke(Html49903.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap also denies
                                // the request.
                                Html49903.this.geoCallback.invoke(Html49903.this.geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html49903.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so the system permission request starts
                        // directly.
                        ActivityCompat.requestPermissions(Html49903.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_LOCATION_PERMISSION);
                    }
                } else {
                    // permission already granted
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation turned off for this activity, every origin is denied without a
                // permission check.
                callback.invoke(origin, false, false);
            }
        }
    }
}
