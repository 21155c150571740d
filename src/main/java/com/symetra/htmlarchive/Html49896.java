/*
 * Hosts one WebView that shows bundled HTML pages. It opens a page named in the launch intent
 * under the asset folder, a restored session, or a configured start URL, in that order. The
 * activity owns the WebView for its whole life: it configures it in onCreate, forwards pause and
 * resume to it, saves and restores its history, and destroys it in onDestroy. A page client tracks
 * loading to swap the refresh menu item for a progress view and sends special URL schemes to other
 * apps. A chrome client grows storage quota and answers geolocation prompts, parking a prompt's
 * callback in two fields until onRequestPermissionsResult answers it with request code 1.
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

public class Html49896 extends AndromoActivity {
    /**
     * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
     * check, so they rely on onCreate having run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every place that swaps its action view checks for
     * null first.
     */
    MenuItem refreshItem;

    /**
     * The value -1 means no theme resolved yet; onCreate fills it from ThemeHelper only in that
     * case.
     */
    int themeId = -1;
    private int counter = -1;
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu inflated mid-load can still show
     * the progress view.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting and the prompt handling; while false, every
     * geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a prompt must wait for the runtime location
     * permission, and cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Looks up a public no-argument WebView method by name through reflection and invokes it. A
     * missing method, refused access or an exception thrown inside the method are all swallowed,
     * so lifecycle callbacks never fail here; with no WebView yet, nothing happens.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // No such method
            }
            catch (IllegalAccessException e) {
                // Not allowed
            }
            catch (InvocationTargetException e) {
                // Exception inside WebView method
            }
        }
    }

    /**
     * Accepts a relative page path unless any path segment is "..". The query and fragment are cut
     * off first, so a ".." inside them does not reject the page; for example "/a/%2E%2E/b.html" is
     * rejected while "/b.html?x=.." is accepted.
     */
    private static boolean isWithinAssetFolder(String page) {
        String path = page;
        int end = path.indexOf('?');
        int hash = path.indexOf('#');
        // Whichever of '?' or '#' comes first ends the path; for "p.html#s?q" the hash at index 6
        // precedes '?' at 8, giving "p.html".
        if (hash >= 0 && (end < 0 || hash < end)) {
            end = hash;
        }
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // Decoding first catches percent-escaped dots, and turning backslashes into slashes makes
        // "..\x" split into a ".." segment.
        String decoded = Uri.decode(path).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            // Trimming makes a segment such as " .. " count as a parent reference too.
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the refresh button with an indeterminate progress layout; onPageFinished puts the
     * button back by clearing the action view.
     */
    protected final void setRefreshProgress() {
        if (refreshItem != null) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Html49896_activity_title);

        // Creates the cookie sync singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance, so it must come before any of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The setting is only switched on when the flag is set; otherwise the WebView default
        // stays.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is only set on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL is offered to any app that views its
        // MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html49896.this.startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    // When no app handles the URL with that MIME type, the bare URL goes to
                    // IntentHelper.openUrl instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        // getStringExtra can return null, which is why the check below tests for null as well as
        // empty.
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
        }
        // A valid navigation page wins even when saved state exists; saved state is restored only
        // when no such page was given.
        if (navigationPage != null && !navigationPage.equals("") && isWithinAssetFolder(navigationPage)) {
            String url = "file:///android_asset/Html49896" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            // With neither a navigation page nor saved state, the start URL comes from a string
            // resource.
            webView.loadUrl(getString(R.string.Html49896_webview_content));
        }

        // Load and display ads
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, the progress view is shown now
        // instead of the plain button.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            setRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the superclass teardown; no method may touch it
        // afterwards.
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back steps through WebView history first; only when there is no page to go back to does
        // the activity's own back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  &&  webView.canGoBack()) {
            webView.goBack();
            ret = true;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // Refresh counts as handled even when there is no WebView to reload.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the one passed to requestPermissions in ChromeClient.
            case 1: {
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    // An empty result array, as for an interrupted request, counts as a denial.
                    boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    // The final false asks the WebView not to remember this decision, so the
                    // origin is asked again next time.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Clearing both fields means a later code-1 result with nothing pending falls
                    // through to the superclass.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending request: fall through to the default handling
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        // Counterpart of stopSync in onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves the activity's own state, and the WebView state goes beside it.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        // Grants twice the estimated size whenever the database quota is exceeded
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // For example, an estimated size of 5 MB sets the new quota to 10 MB, regardless of
            // the current quota or the total already used.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int permissionCheck = ContextCompat.checkSelfPermission(Html49896.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Store request details so the actual work can be done later
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Show a rationale first if one is due
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49896.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        // OK starts the system permission request, whose answer reaches
                        // onRequestPermissionsResult; Cancel denies the origin at once.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html49896.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or by touching outside is treated the same
                        // as Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // Display explanation to user and request permission after closing the dialog
                        new android.support.v7.app.AlertDialog.Builder(Html49896.this).
                                setMessage(message).
                                setPositiveButton(android.R.string.ok, clickListener).
                                setNegativeButton(android.R.string.cancel, clickListener).
                                setOnCancelListener(cancelListener).
                                create().show();
                    }
                    else {
                        // No Rationale shown, just request permission
                        ActivityCompat.requestPermissions(Html49896.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
                else {
                    // Permission already granted
                    callback.invoke(origin, true, false);
                }
            }
            else {
                // Geolocation not enabled
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded itself or handed to an app; starts empty and stands in for
         * about:blank requests.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Cookies are flushed to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            // Swaps in the progress view at once if the menu already exists.
            setRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;

            if (url != null  &&  !url.equals("")) {
                // A URL without a scheme leaves uriScheme null, so none of the scheme branches
                // apply to it.
                Uri uri = Uri.parse(url);
                String uriScheme = null;
                if (uri != null) {
                    uriScheme = uri.getScheme();
                }

                // Intent URLs
                if (IntentHelper.canHandleUrl(url)) {
                    // When IntentHelper accepts the URL, its result decides whether the scheme
                    // checks below are skipped.
                    handled = IntentHelper.handleUrl(Html49896.this, url);
                }

                if (handled == false) {
                    if (uriScheme != null) {
                        // If no dialer can start, a toast is shown but the URL is still reported
                        // as handled, so the WebView never tries to load a tel URL.
                        if (uriScheme.equals("tel")) {
                            // Handle dialer here
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);

                                handled = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                                handled = true;
                            }
                        }
                        else if (uriScheme.equals("mailto")  ||  uriScheme.equals("geo")  ||  uriScheme.equals("market")) {
                            // Handle mailto:, geo: and market: URLs by invoking a corresponding Intent
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);

                                handled = true;
                                lastUrl = url;
                            }
                            catch (Exception e) {
                                // With no app for the scheme, the URL is loaded in the WebView
                                // instead.
                                view.loadUrl(url);
                                lastUrl = url;

                                handled = true;
                            }
                        }
                        else
                        if (uriScheme.equals("vnd.youtube")) {
                            // Hand YouTube URLs to an app by invoking a corresponding Intent
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);

                                handled = true;
                                lastUrl = url;
                            }
                            catch (Exception e) {
                                // As with mailto, a missing YouTube handler falls back to loading
                                // in the WebView.
                                view.loadUrl(url);
                                lastUrl = url;

                                handled = true;
                            }
                        }
                    }
                }
            }

            if (handled == false) {
                // If we get here, then this is a "normal" URL, so just go ahead

                if (openExternally == true) {
                    // Asset URLs always stay in the WebView
                    try {
                        // Only non-asset URLs leave the app; asset pages are loaded in the
                        // WebView.
                        if (URLUtil.isAssetUrl(url) == false) {
                            try {
                                // Success records the URL as lastUrl even though it opened outside
                                // the WebView.
                                IntentHelper.openUrl(view.getContext(), url);
                                lastUrl = url;
                                handled = true;
                            } catch (ActivityNotFoundException e) {
                                // If no app can handle the URL, load it as URL
                                view.loadUrl(url);
                                lastUrl = url;
                                handled = true;
                            }
                        }
                        else {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    }
                    catch (Exception e) {
                        // If we have issues finding out if this is an asset URL, we show it in WebView too
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                }
                else {
                    // The bare webkit asset URL is left to the WebView itself
                    if (url.equals("file:///android_asset/webkit/") == false) {
                        if (url.equals("about:blank") == false) {
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                        else {
                            // For about:blank, reload the URL that was last loaded
                            view.loadUrl(lastUrl);
                        }

                        handled = true;
                    }
                }
            }

            // False here means no branch took the URL, and the WebView loads it itself.
            return handled;
        }
    }
}
