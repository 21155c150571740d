/*
 * Shows bundled HTML pages from the app's asset folder, or a configured start page, in a WebView
 * inside a toolbar activity that also loads ads. onCreate configures the WebView, attaches
 * HtmlChromeClient for storage quota and geolocation prompts and HtmlWebViewClient for routing
 * navigations, then loads a page named in the launching intent, restores saved state, or loads the
 * default page, in that order of preference. Pause and resume are forwarded to the WebView by
 * reflection, and cookie syncing starts and stops with them. A geolocation prompt parks its
 * callback and origin in fields until a dialog button or onRequestPermissionsResult answers it.
 * pageLoading and refreshItem are shared by the page callbacks and menu creation, so the progress
 * spinner appears whichever of the two happens first.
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
import java.lang.reflect.Method;

public class Html49908 extends AndromoActivity {

    /**
     * Shared by every instance of the activity; isParentReachable queries it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    MenuItem refreshItem;
    WebView webView;
    /**
     * -1 means the theme is not resolved yet; onCreate fills it once from ThemeHelper.
     */
    int activityTheme = -1;
    private int pendingState = -1;
    /**
     * Assigned only here, so shouldOverrideUrlLoading always takes its in-WebView branch; when
     * true, non-asset URLs leave the app.
     */
    private boolean openExternalLinks = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it in case the menu
     * is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every origin
     * is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together.
     */
    private boolean zoomEnabled = true;
    private static final int REQUEST_CODE_HTML49908_LOCATION_PERMISSION = 1;
    /**
     * geoCallback and geoOrigin hold one pending geolocation prompt between the prompt and the
     * permission result, which clears them after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    /**
     * Rejects a URL whose path contains a ".." part. Each decoded path segment is also split on
     * forward and back slashes, so an encoded separator cannot hide it; for example the segments
     * "a", "..", "b.html" return false. A part such as "..." passes, and a URL with no path
     * segments returns true.
     */
    private static boolean isWithinAssetFolder(final String navUrl) {
        for (String segment : Uri.parse(navUrl).getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if (part.equals("..")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it, swallowing lookup and
     * invocation failures so the lifecycle callback carries on. Does nothing while webView is
     * null.
     */
    private void invokeWebViewMethod(final String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Reached for the back key only when the WebView has no history, because onKeyDown consumes
     * back while canGoBack is true.
     */
    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only if the field still holds -1.
        if (activityTheme == -1) {
            activityTheme = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Html49908_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new HtmlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's data directory.
        this.webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are hidden either way.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type; if none can,
        // the URL is opened through IntentHelper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Try to open it in the browser
                    IntentHelper.openUrl(Html49908.this.webView.getContext(), url);
                }
            }
        });
        // The extra is appended to the asset base URL without a separator. An extra of "/faq.html"
        // therefore names a file inside the Html49908 asset folder, while "faq.html" is glued onto
        // the folder name.
        String pageName = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra can return null when the extra is absent; the check below treats that
            // like an empty name.
            pageName = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
        }
        // A valid page name from the intent wins even when the activity is recreated with saved
        // state. Saved state is used only when no name is usable.
        if (pageName != null && !pageName.equals("") && isWithinAssetFolder("file:///android_asset/Html49908" + pageName)) {
            String navUrl = "file:///android_asset/Html49908" + pageName;
            this.webView.loadUrl(navUrl);
        } else {
            if (savedInstanceState!=null) {
                //if there was a saved state, restore it
                this.webView.restoreState(savedInstanceState);
            } else {
                //load initial page
                this.webView.loadUrl(getString(R.string.Html49908_webview_content));
            }
        }
        // Ads go into the content ad container of the layout.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have run before the menu existed and found no refreshItem, so the
        // spinner is applied now.
        if (pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the activity's own teardown, and it is not used again
        // afterwards.
        this.webView.destroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key walks the WebView's history first and falls through to normal handling once
        // there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Refresh reloads the current page and consumes the event; other items go to the
            // superclass.
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume mirrors these two steps in the opposite direction, so the WebView and cookie
        // syncing run only while the activity is in the foreground.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_HTML49908_LOCATION_PERMISSION: {
                if (geoCallback != null && geoOrigin != null) {
                    // Only the first grant result decides, and an empty result array counts as a
                    // denial. The final false tells the WebView not to remember the answer for
                    // later prompts.
                    boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    geoCallback.invoke(geoOrigin, result, false);
                    // Clearing both fields means a later result with this code finds no pending
                    // prompt and goes to the superclass.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending prompt: falls through to the default handling
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when the intent names no page.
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
        setContentView(R.layout.webview_main);
    }


    private final class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the estimated size; an estimate of 5 MB
            // yields a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html49908.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49908.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final String rationale = getString(R.string.location_permission_request);
                        // the same listener handles both dialog buttons
                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button starts the system permission request, which
                                // is answered in onRequestPermissionsResult. The negative button
                                // denies the prompt at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html49908.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_HTML49908_LOCATION_PERMISSION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Cancelling the dialog, for example with back, also denies, so the page
                        // still receives an answer.
                        new android.support.v7.app.AlertDialog.Builder(Html49908.this).setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html49908.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_HTML49908_LOCATION_PERMISSION);
                    }
                } else {
                    // Permission has already been granted
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation off, the origin is denied without touching the location
                // permission.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; onPageFinished removes it by
     * clearing the action view. Does nothing until the options menu has been created.
     */
    protected final void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    private final class HtmlWebViewClient extends WebViewClient {

        /**
         * The last URL that was handed to another app or loaded; a navigation to about:blank
         * reloads it instead.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Clears the loading flag, removes the spinner and flushes cookies so they persist
            // after each page.
            pageLoading = false;
            //stop refresh/progress button
            if (Html49908.this.refreshItem != null) {
                MenuItemCompat.setActionView(Html49908.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            pageLoading = true;
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url != null && !url.equals("")) {
                final Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                        scheme = uri.getScheme();
                }
                // IntentHelper gets the URL first. If it reports the URL handled, the WebView
                // never loads it; otherwise the scheme checks still run.
                if (IntentHelper.canHandleUrl(url)) {
                    if(IntentHelper.handleUrl(Html49908.this, url))
                      return true; // The WebView must not pass this URL!
                }
                if (scheme != null) {
                    // tel opens the dialer (ACTION_DIAL places no call). If no dialer exists, a
                    // toast is shown and the URL is still consumed, so the WebView never loads it.
                    if (scheme.equals("tel")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(i);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    else
                    if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    else
                    if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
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

            // Non-asset URLs are sent out of the app, and asset URLs stay in the WebView. Any
            // failure, including ones not caught inside, ends with the WebView loading the URL.
            if (openExternalLinks) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            // Try again to open the URL on the WebView
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else {
                        // Loading a local asset should be done in the WebView
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            }
            else {
                // Every URL is loaded explicitly except the webkit asset path, which returns false
                // so the WebView proceeds on its own. For about:blank the last URL is reloaded and
                // lastUrl stays unchanged; for example, a blank navigation after X reloads X.
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                return false; // The WebView has to pass this URL unchanged
            }
        }
    }
}
