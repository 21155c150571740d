/*
 * Hosts a WebView that shows pages bundled under this activity's asset folder. It configures
 * JavaScript, storage, zoom and download handling, and it routes link clicks to dialer, viewer or
 * external-app intents in PageClient. ChromeClient runs the geolocation prompt, which may wait for
 * a runtime permission request whose answer arrives in onRequestPermissionsResult through the
 * stored callback and origin fields. PageClient's load callbacks set pageLoading, and the options
 * menu reads it to swap the refresh item for a spinner. The lifecycle methods forward pause and
 * resume to the WebView and start or stop cookie syncing.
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

public class Html49900 extends AndromoActivity {
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks that no theme has been resolved yet; onCreate fills it from ThemeHelper only then.
     */
    int themeId = -1;
    private int pendingState = -1;
    /**
     * When true, shouldOverrideUrlLoading hands non-asset URLs to IntentHelper.openUrl instead of
     * loading them in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Read both when building the settings in onCreate and on each geolocation prompt, where false
     * means an immediate denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The pending geolocation request, held between requestPermissions and
     * onRequestPermissionsResult; both fields are null when nothing waits.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // The method is looked up by name at runtime, so a platform WebView without it
                // simply skips the call.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException noSuchMethodException) {
            } catch (IllegalAccessException illegalAccessException) {
            } catch (InvocationTargetException invocationTargetException) {
            }
        }
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view; onPageFinished undoes it by
     * setting the action view back to null.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the -1 sentinel triggers the lookup, so a value already set is kept.
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        setToolbarTitle(R.string.Html49900_activity_title);

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases live in the app's private databases folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Plugin state is only set on releases newer than ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // One flag drives all zoom and viewport settings, while the on-screen zoom buttons stay
        // hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL is offered to an app that can view its
        // MIME type.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    // Reached when no app matches the URL and type together, so the plain URL is
                    // passed to IntentHelper instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String contentUrl = "";

        Intent intent = getIntent();

        if (intent != null)
            contentUrl = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");

        if (contentUrl != null && !contentUrl.equals("")) {
            contentUrl = "file:///android_asset/Html49900" + contentUrl;

            webView.loadUrl(contentUrl);
        }
        else if (savedInstanceState != null) {
            // Restores the history saved by onSaveInstanceState after a recreation with no
            // navigation extra.
            webView.restoreState(savedInstanceState);
        }
        else {
            // First launch with no extra loads the default content URL from resources.
            webView.loadUrl(getString(R.string.Html49900_webview_content));
        }

        AdLoader.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is kept so page callbacks can swap its action view later.
        refreshItem = menu.findItem(R.id.refresh);

        // A page may start loading before the menu exists, so the spinner state is applied here
        // once the item is known.
        if (pageLoading)
            showRefreshProgress();

        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy so the WebView is released as the activity goes away.
        webView.destroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back steps through the WebView's history first; only with no history does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Reload fires onPageStarted again, which brings back the spinner.
                if (webView != null)
                    webView.reload();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void onPause() {
        super.onPause();

        // Pauses the WebView's own work while the activity is hidden.
        invokeWebViewMethod("onPause");

        // Stops cookie syncing while paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the code ChromeClient uses when it requests the location permission.
            case 1:
                if (locationCallback != null && locationOrigin != null) {
                    // An empty result array, as when the request is interrupted, counts as denied.
                    final boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                    // The final false asks the WebView not to remember the decision, so the next
                    // page request prompts again.
                    locationCallback.invoke(locationOrigin, allowed, false);

                    // Clearing the pair means a later result with code 1 and no pending request
                    // falls through to the superclass.
                    locationCallback = null;
                    locationOrigin = null;

                    return;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        // Restarts the cookie syncing that onPause stopped.
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        // The WebView state is saved into the bundle beside the activity's own, and onCreate
        // restores it when no navigation extra is present.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated need, so an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, the request is denied at once without asking the user.
            if (geolocationEnabled) {
                final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Html49900.this, Manifest.permission.ACCESS_FINE_LOCATION);

                // When the permission is already held the origin is allowed at once; otherwise the
                // callback is parked for the asynchronous answer.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    locationCallback = callback;
                    locationOrigin = origin;

                    // A rationale dialog comes first when the system says the user declined
                    // before; OK then makes the real request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49900.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html49900.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel or dismissing the dialog denies the pending
                                        // origin directly, since no permission result will arrive.
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html49900.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html49900.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                    }
                }
                else
                    callback.invoke(origin, true, false);
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * The most recent URL this client loaded or sent out, used to replace about:blank
         * navigations.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag so a menu rebuilt later shows the normal refresh icon.
            pageLoading = false;

            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, null);

            // Flushes cookies after each completed page load.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;

            showRefreshProgress();
        }

        public final void onReceivedError(WebView view, int errorCode, String errorMessage, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True tells the WebView this method took care of the URL; only the webkit asset URL
            // returns false and is left to the WebView.
            boolean urlHandled = true;
            boolean processUrl = true;

            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;

                if (uri != null)
                    scheme = uri.getScheme();

                // IntentHelper gets the first chance; processUrl stays true only if it declines,
                // and then the scheme checks below run.
                if (IntentHelper.canHandleUrl(url)) {
                    processUrl = !IntentHelper.handleUrl(Html49900.this, url);
                }

                if (processUrl && scheme != null) {
                    // Phone links open the dialer; if none exists a toast says so and the URL is
                    // still treated as handled.
                    if (scheme.equals("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                            startActivity(intent);

                            lastUrl = url;
                            urlHandled = true;
                        }
                        catch (Exception e) {
                            // The WebView does not try to load the tel URL after this failure.
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();

                            urlHandled = true;
                        }

                        processUrl = false;
                    }
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);

                            lastUrl = url;
                            urlHandled = true;
                        }
                        catch (Exception e) {
                            // If no app takes the mailto, geo or market link, the WebView tries to
                            // load it itself.
                            view.loadUrl(url);

                            lastUrl = url;

                            urlHandled = true;
                        }

                        processUrl = false;
                    }
                    else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);

                            lastUrl = url;
                            urlHandled = true;
                        }
                        catch (Exception e) {
                            // Without an app for vnd.youtube links the WebView tries to load the
                            // URL itself.
                            view.loadUrl(url);

                            lastUrl = url;
                            urlHandled = true;
                        }

                        processUrl = false;
                    }
                }
            }

            // Reached for ordinary URLs, and for the special schemes only if IntentHelper declined
            // and no branch above ran.
            if (processUrl) {
                if (openExternally) {
                    try {
                        // Asset pages always stay inside the WebView even in external mode.
                        if (!URLUtil.isAssetUrl(url)) {
                            try {
                                IntentHelper.openUrl(view.getContext(), url);

                                lastUrl = url;
                                urlHandled = true;
                            }
                            catch (ActivityNotFoundException ex) {
                                // No app for the URL, so it is shown in the WebView instead.
                                view.loadUrl(url);

                                lastUrl = url;
                                urlHandled = true;
                            }
                        }
                        else {
                            view.loadUrl(url);

                            lastUrl = url;
                            urlHandled = true;
                        }
                    }
                    catch (Exception ex) {
                        view.loadUrl(url);

                        lastUrl = url;
                        urlHandled = true;
                    }
                }
                else if (!url.equals("file:///android_asset/webkit/")) {
                    // A blank page reloads the last URL that was shown.
                    if (!url.equals("about:blank")) {
                        // Loading explicitly instead of returning false keeps every navigation in
                        // this WebView and records it in lastUrl.
                        view.loadUrl(url);

                        lastUrl = url;
                    }
                    else {
                        // about:blank is not recorded, so lastUrl keeps pointing at the last real
                        // page.
                        view.loadUrl(lastUrl);
                    }

                    urlHandled = true;
                }
                else {
                    // The WebView handles this one URL itself.
                    urlHandled = false;
                }
            }

            // Every branch except the webkit asset URL reports the URL as handled.
            return urlHandled;
        }
    }
}
