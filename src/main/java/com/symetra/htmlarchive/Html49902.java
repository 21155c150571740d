/*
 * Shows an HTML archive in a WebView inside an activity. onCreate configures the WebView, attaches
 * the two inner clients, and picks the first page from an intent extra, then the saved state, then
 * a string resource. The view client's page start and finish callbacks set pageLoading and swap a
 * progress view onto the refresh menu item; onCreateOptionsMenu reads the same flag because the
 * menu can be built after loading has begun. Geolocation prompts park their callback in two fields
 * until onRequestPermissionsResult answers request code 1, and the pause and resume methods
 * forward to the WebView and stop or start cookie syncing.
 */
package com.symetra.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html49902 extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    WebView webView;
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from ThemeHelper only while
     * it is still -1.
     */
    int colorTheme = -1;
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks for null
     * first.
     */
    MenuItem refreshItem;

    private int lastIndex = -1;

    /**
     * Nothing in this class sets it to true, so shouldOverrideUrlLoading always takes its else
     * branch for links that reach the end.
     */
    private boolean openExternally = false;

    // handling visibility of the loading indicator
    private boolean pageLoading = false;

    // geolocation support
    private boolean geolocationEnabled = false;
    /**
     * Holds the WebView's geolocation callback and origin between a permission request and its
     * result; both are set together in the chrome client.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // zoom support
    private boolean zoomEnabled = true;

    // calls a no-argument WebView method by name through reflection, if it is available
    private void invokeWebViewMethod(String methodName) {
        // Does nothing while the view is unassigned.
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included, here with no
                // parameters; when the method is absent the exception is caught below and the call
                // quietly does nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // ignore exceptions if method not available
            }
        }
    }

    // checks that a page path has no parent-folder segments, so it stays inside the archive's asset folder
    private static boolean isWithinAssetFolder(String page) {
        // Decoding first means percent-encoded dots are seen as dots, and backslashes become
        // slashes so they split the same way; for example "/a/%2E%2E/b" decodes to "/a/../b",
        // whose ".." segment makes the method return false.
        String decoded = Uri.decode(page).replace('\\', '/');
        // A leading slash yields an empty first segment, which passes the check.
        for (String segment : decoded.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get theme information
        if (colorTheme == -1) {
            this.colorTheme = ThemeHelper.getThemeId(this);
        }

        // set activity title
        setToolbarTitle(R.string.Html49902_activity_title);

        //noinspection deprecation
        CookieSyncManager.createInstance(this);

        // The cast relies on webView1 in the webview_main layout being a WebView.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());

        // toggle geolocation support

        if (geolocationEnabled) {
            // Only switched on when the flag is set; the chrome client checks the same flag before
            // granting anything.
            webView.getSettings().setGeolocationEnabled(true);
        }

        // set client
        webView.setWebViewClient(new ArchiveWebViewClient());

        // activate JavaScript

        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // enable light touch

        //noinspection deprecation
        webView.getSettings().setLightTouchEnabled(true);

        // enable database support

        webView.getSettings().setDatabaseEnabled(true);
        //noinspection deprecation
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // activate plugins

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is only set on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoom support

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled, as do the
        // overview and wide viewport settings below.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // support automatic loading of downloaded files

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // A download is handed to any app that can view the URL with its reported MIME
                // type instead of being saved by the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    // When no app matches, the catch below passes the URL to IntentHelper.openUrl
                    // instead.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // if no activity can view the download, hand the URL to the helper
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // load the requested page from the assets folder, the saved state or the default content
        String page = "";

        // getStringExtra gives null when the extra is missing, so page can end up null as well as
        // empty; the test below covers both.
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("") && isWithinAssetFolder(page)) {

            String pageUrl = String.format("file:///android_asset/Html49902%s", page);
            webView.loadUrl(pageUrl);

        } else if (savedInstanceState != null) {

            // A valid page extra takes priority over saved state, so restoring only happens when
            // no page was requested.
            webView.restoreState(savedInstanceState);

        } else {

            // Fallback for a fresh start with no requested page.
            webView.loadUrl(getString(R.string.Html49902_webview_content));
        }

        // set up ads
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after onPageStarted has already run, so the progress view is
        // applied here too if a load is still in progress.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed only after the superclass has finished its own teardown.
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView's history; only when there is nothing to go back to
        // does it reach the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Refresh is reported as handled even when there is no WebView to reload.
            case R.id.refresh: {
                if (webView != null) {
                    webView.reload();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cookie syncing stops here and starts again in onResume, pairing with the sync call in
        // onPageFinished.
        super.onPause();

        // also call the WebView's own method
        invokeWebViewMethod("onPause");

        //noinspection deprecation
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requests made by the chrome client. With no pending callback this
            // case falls through into default and the superclass gets the result.
            case 1: {
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    // An empty grantResults array, as when the request is interrupted, counts as a
                    // denial; the third argument false means the WebView does not retain the
                    // answer.
                    final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
                    // Cleared so a later result cannot answer the same prompt again.
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                    return;
                }
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // also call the WebView's own method
        invokeWebViewMethod("onResume");

        //noinspection deprecation
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The superclass stores the activity's own state, and the WebView state goes beside it.
        super.onSaveInstanceState(outState);
        // The WebView state goes into the same bundle after the superclass state, which is what
        // webView.restoreState in onCreate reads back.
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
        // The layout must contain both webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout; onPageFinished puts
     * the plain item back by setting the view to null.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    private final class ArchiveChromeClient extends  WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the page's estimate, regardless of the current quota or total
            // use; an estimate of 5 MB yields a 10 MB quota.
            final long quota = 2*estimatedSize;
            quotaUpdater.updateQuota(quota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Without the fine location permission the prompt is answered later, after a
                // runtime request.
                if (ContextCompat.checkSelfPermission(Html49902.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored before asking so that the dialog handlers or
                    // onRequestPermissionsResult can answer the WebView afterwards.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // When the system advises showing a rationale, a dialog explains first: OK
                    // makes the request, while Cancel or dismissing the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49902.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses request code 1, which onRequestPermissionsResult
                                        // matches.
                                        ActivityCompat.requestPermissions(Html49902.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel denies the origin without retaining the decision.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        @SuppressWarnings("deprecation")
                        final AlertDialog alertDialog = new AlertDialog.Builder(Html49902.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create();
                        alertDialog.show();
                    }
                    else {
                        // No rationale is needed, so the permission is requested straight away.
                        ActivityCompat.requestPermissions(Html49902.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                    }
                }
                else {
                    // Permission already granted, so the origin is allowed at once.
                    callback.invoke(origin, true, false);
                }
            }
            else {
                // With geolocation turned off every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * The last URL this client loaded or handed off; it replaces about:blank and starts out
         * empty.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and restores the plain refresh item before flushing cookies.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            //noinspection deprecation
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag lets onCreateOptionsMenu show the indicator if the menu is built
            // mid-load.
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Stays false, so reaching the last line returns false and lets the WebView load the
            // URL itself.
            boolean retval = false;

            // An empty or null URL skips scheme handling and goes straight to the checks below.
            if (url != null && !url.equals("")) {

                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // IntentHelper gets the first chance; only when it both recognises and handles the
                // URL does the method stop here.
                if (IntentHelper.canHandleUrl(url) && IntentHelper.handleUrl(Html49902.this, url)) {
                    return true;
                }

                if (scheme != null) {

                    if (scheme.equals("tel")) {

                        // start externally for dialling, show toast if there's no activity available
                        try {
                            // Telephone links open the dialer; if that fails a toast is shown and
                            // the link is still consumed, so the WebView never tries to load it.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                    } else if (scheme.equals("mailto") || scheme.equals("geo")
                            || scheme.equals("market")) {

                        // start externally for e-mail, geo navigation and Android market, open in webview if there's no activity available
                        try {
                            // Mail, map and store links go to another app; if none can open them
                            // the WebView loads the URL instead.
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
                        // start externally for YouTube videos
                        try {
                            // Links with this scheme are handled like the previous branch: another
                            // app first, the WebView as fallback.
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

            // In this branch every URL ends up consumed: non-asset URLs go to another app, and
            // asset URLs or any failure load in the WebView.
            if (openExternally) {

                try {

                    // check whether URL is local or not, open internally to support local files in browser
                    if (!URLUtil.isAssetUrl(url)) {

                        // Only an external app that cannot be found falls back to an in-view load
                        // here; other exceptions reach the outer catch, which also loads the URL
                        // in the WebView.
                        try {
                            // if it's an external URL, open it externally
                            IntentHelper.openUrl(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e) {
                            // if can't find external browser, open URL in webview
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }

                    // if it's a local URL, open URL in webview

                    view.loadUrl(url);
                    // Asset URLs stay in the WebView so local archive files keep working.
                    lastUrl = url;
                    return true;

                } catch (Exception e) {

                    // on any other error, open URL in webview
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else {

                // This one asset URL is left for the WebView to load itself via the false return
                // at the end; every other URL is loaded here. A request for about:blank reloads
                // lastUrl instead, which is still empty if nothing has been loaded yet.
                if (!url.equals("file:///android_asset/webkit/")) {

                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }

            return retval;
        }
    }

}
