/*
 * Shows a bundled HTML page in a WebView inside a toolbar activity, sends taps on phone, mail,
 * map, store and video links to other apps, and keeps the WebView in step with the activity
 * lifecycle. onCreate sets up the WebView and attaches ChromeClient and PageClient. It then loads
 * an asset page named by an intent extra, or the saved WebView state, or a default URL from a
 * string resource. PageClient and onCreateOptionsMenu share the loading flag and refreshItem, so
 * the refresh item shows a spinner during a load whichever of the two runs first. Geolocation
 * prompts keep their callback and origin in fields so that onRequestPermissionsResult can answer
 * them once the runtime permission dialog returns.
 */
package com.symetra.htmlarchive;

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

public class Html49906 extends AndromoActivity {
    /**
     * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
     * check, so they depend on onCreate having run first.
     */
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it still holds -1.
     */
    int themeId = -1;
    private int lastIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading hands non-asset URLs to IntentHelper.openUrl instead of
     * loading them in this WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient can grant
     * a page's location request at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds one pending geolocation request between ChromeClient and onRequestPermissionsResult; a
     * second prompt that arrives before the result overwrites the first.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name via reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        // Looks up the public method by name on each call; a null webView, a missing method, an
        // access error or an exception thrown inside the method all end silently, so the caller
        // gets no signal.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    // Returns false when the URL's path climbs out of its folder through ".." segments.
    private static boolean staysInAssetFolder(String assetUrl) {
        String path = Uri.parse(assetUrl).getPath();
        if (path == null) {
            return false;
        }
        // Splits on both forward and back slashes, so a segment such as "..\\x" written with
        // backslashes is also caught.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view; onPageFinished restores the
     * icon by setting the action view back to null.
     */
    protected final void showRefreshProgress() {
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
        // Delegates to the shared static checker, always with the fixed key "material".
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

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is twice the estimated size; for
            // example, an estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: the feature is off, so the request is denied; the
            // permission is already held, so it is granted; or the runtime permission is asked
            // for, and the answer is deferred.
            if (geolocationEnabled) {
                int fineLocation = ContextCompat.checkSelfPermission(Html49906.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (fineLocation != PackageManager.PERMISSION_GRANTED) {
                    // Stored before asking, so that the dialog listeners and
                    // onRequestPermissionsResult can answer the WebView later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When a rationale is due, a dialog explains it first. OK requests the
                    // permission, while Cancel or dismissing the dialog denies the request at
                    // once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49906.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String rationaleMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener permissionClick = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case in
                                        // onRequestPermissionsResult, or the stored callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html49906.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html49906.this);
                        // Both buttons share one listener, which tells them apart by the which
                        // argument.
                        builder.setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, permissionClick).setNegativeButton(android.R.string.cancel, permissionClick).setOnCancelListener(cancelClick);
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html49906.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    // The false third argument tells the WebView not to remember the grant, so
                    // later requests ask again.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * The last URL this client loaded or handed to another app; it starts empty and is
         * reloaded when about:blank is requested.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            loading = true;
            showRefreshProgress();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean rc = false;
            // A null or empty URL skips the scheme handling and goes straight to the
            // openExternally branch.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // IntentHelper gets the first chance at any URL; if it declines or fails, the
                // scheme checks below run.
                if (IntentHelper.canHandleUrl(url)) {
                    if (IntentHelper.handleUrl(Html49906.this, url)) {
                        return true;
                    }
                }
                if (scheme != null) {
                    // A tel link opens the dialer without placing a call. If no dialer exists, a
                    // toast is shown and the URL is still consumed, so the WebView never tries to
                    // load it.
                    if (scheme.equals("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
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
            // Asset URLs stay in the WebView, and other URLs go to an outside app. An
            // ActivityNotFoundException or any other failure falls back to loading in place, so
            // every path in this branch returns true.
            if (openExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                            lastUrl = url;
                            rc = true;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            rc = true;
                        }
                        return rc;
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else if (!url.equals("file:///android_asset/webkit/")) {
                if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                } else {
                    // An about:blank navigation reloads the previous URL instead, and lastUrl
                    // stays unchanged.
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Still false at this point, so the WebView loads the URL itself.
            return rc;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Html49906_activity_title);
        // Must run before onPageFinished, onResume or onPause call CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private database folder from the package name, giving
        // "/data/data/<package>/databases/".
        String path = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(path);
        webView.getSettings().setDomStorageEnabled(true);
        // The plugin state is set only above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view its URL and MIME type; if none can,
        // IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Html49906.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and the check below handles
            // that case.
            navigationPage = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
        }
        String assetUrl = null;
        if (navigationPage != null && !navigationPage.equals("")) {
            assetUrl = "file:///android_asset/Html49906" + navigationPage;
            if (!staysInAssetFolder(assetUrl)) {
                assetUrl = null;
            }
        }
        // Priority is the asset page from the intent, then the saved WebView state, then the
        // default URL resource.
        if (assetUrl != null) {
            webView.loadUrl(assetUrl);
        } else {
            if (savedInstance != null) {
                webView.restoreState(savedInstance);
            } else {
                webView.loadUrl(getString(R.string.Html49906_webview_content));
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout, AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured here for PageClient; if a page is already loading, the spinner appears straight
        // away.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and the activity does not use the WebView after this.
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // Back steps through the WebView history first and reaches the activity only when that
        // history is empty.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Answers only when a geolocation request is pending; otherwise the result goes to
                // the base class.
                if (geoCallback != null && geoOrigin != null) {
                    boolean permissionGranted = false;
                    // An empty result array, as when the request was interrupted, counts as a
                    // denial.
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = true;
                        }
                    }
                    geoCallback.invoke(geoOrigin, permissionGranted, false);
                    // Cleared so that a later result with the same code does not answer a request
                    // that is already finished.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation request: falls through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this state only when no asset page was named in the intent.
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
}
