/*
 * An Android activity that shows HTML in a WebView and decides where each link goes. onCreate
 * configures the WebView and attaches two clients. ArchiveChromeClient answers storage-quota and
 * geolocation prompts. It keeps the page's pending geolocation answer in the geoCallback and
 * geoOrigin fields until onRequestPermissionsResult or a rationale dialog settles it.
 * ArchiveWebViewClient sends links to external apps or back into the WebView, and toggles the
 * loading flag that the options menu reads to show a progress spinner. Lifecycle overrides pause
 * and resume the WebView and cookie syncing, and save or restore its history.
 */
package com.symetra.htmlarchive;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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

public class Html49894 extends AndromoActivity {

    /**
     * Assigned in onCreate from the layout; the later lifecycle, key and save-state methods
     * dereference it directly, so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the code that swaps the loading
     * indicator checks it before use.
     */
    MenuItem refreshItem;
    //resolved from the theme on first creation
    int windowColor = Color.WHITE;
    private int lastRequestCode = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    //should all links be opened externally (default is FALSE)
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu built in the middle of a
     * load can still show the spinner.
     */
    private boolean loading = false;
    //is the app allowed to get user location (for maps etc) (default is FALSE)
    private boolean geolocationEnabled = false;
    //is zooming allowed (default is TRUE) - if false, users will NOT be able to zoom in or out,
    //no matter what the content says
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer with its origin; onRequestPermissionsResult uses and clears both,
     * but the dialog's deny paths invoke the callback without clearing them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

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

    /**
     * Handles WebView requests that need app-level decisions: web storage growth and location
     * access.
     */
    private final class ArchiveChromeClient
            extends WebChromeClient {

        //handle database quota exceeded
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the page's estimate, e.g. an estimated 5 MB database gets
            // a 10 MB quota, and a later overflow repeats the doubling from the new estimate.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: geolocation disabled answers "deny" at once; permission already held
            // answers "allow" at once; otherwise the answer waits for the runtime permission flow.
            if (geolocationEnabled) {

                // A value other than PERMISSION_GRANTED means the app does not hold fine
                // location yet. The page's answer is deferred until onRequestPermissionsResult or
                // the rationale dialog resolves.
                if (ContextCompat.checkSelfPermission(Html49894.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //keep the callback and origin so the answer can be sent once the permission result arrives;
                    //only one pending request is kept at a time
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49894.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int choice) {
                                //Which button was clicked.
                                switch (choice) {
                                    // OK asks the system for the permission with request code 1,
                                    // and the page's answer then arrives through case 1 of
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html49894.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Uses the stored fields rather than the prompt's own
                                        // parameters, so if a newer prompt replaced them, the
                                        // denial goes to that newer origin.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button counts as a denial, so
                        // the page is not left waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html49894.this);
                        builder.setMessage(msg)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so the system dialog is shown directly; code 1
                        // must match the case handled in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html49894.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                } else {
                    // The third argument false means the WebView does not remember this grant, so
                    // each later prompt comes back through this method.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Drives the loading indicator, syncs cookies after each page, and routes every navigation the
     * WebView offers to override.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        //the last URL loaded or handed off; reloaded when about:blank is requested
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view,
                                         String url) {

            // Clearing the action view puts the plain refresh icon back in place of the spinner
            // that showLoadingIndicator installed.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Relies on CookieSyncManager.createInstance having been called in onCreate before any
            // page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view,
                                        String url,
                                        Bitmap favicon) {
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view,
                                          int errorCode,
                                          String description,
                                          String failingUrl) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view,
                                                      String url) {
            // Returning true tells the WebView the app handled the URL itself; returning false
            // lets the WebView load it. Checks run in order: IntentHelper, then specific schemes,
            // then the general open-externally policy.
            boolean retVal = false;

            //first do checks for non-HTTP protocols
            if ((url != null) && !url.equals("")) {

                Uri uri = Uri.parse(url);
                String protocol = null;
                if (uri != null) {
                    protocol = uri.getScheme();
                }

                boolean consumed = false;

                // If IntentHelper claims the URL but handleUrl returns false, consumed stays false
                // and the URL falls through to the scheme checks below.
                if (IntentHelper.canHandleUrl(url)) {
                    consumed = IntentHelper.handleUrl(Html49894.this, url);
                    if (consumed) {
                        retVal = true;
                    }
                }

                if (!consumed) {
                    if (protocol != null) {
                        // A tel: link opens the dialer rather than placing a call; if no dialer
                        // exists a toast is shown and the URL is still consumed, so the WebView
                        // never tries to load it.
                        if (protocol.equals("tel")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL,
                                        Uri.parse(url));
                                startActivity(intent);
                                consumed = true;
                                retVal = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                                consumed = true;
                                retVal = true;
                            }
                        } else if (protocol.equals("mailto") || protocol.equals("geo") || protocol.equals("market")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(intent);
                                consumed = retVal = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                //no app for this scheme, load it in the WebView instead
                                view.loadUrl(url);
                                retVal = true;
                                consumed = true;
                                lastUrl = url;
                            }
                        } else if (protocol.equals("vnd.youtube")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(intent);
                                retVal = true;
                                consumed = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                //no app for this scheme, load it in the WebView instead
                                view.loadUrl(url);
                                retVal = true;
                                consumed = true;
                                lastUrl = url;
                            }
                        }
                    }
                }
            }

            // Reached for URLs no earlier step consumed, such as http, https and file links, and
            // also for null or empty URLs.
            if (!retVal) {
                // In external mode, asset URLs and URLs whose hand-off throws still load in the
                // WebView; only other URLs go to IntentHelper.openUrl.
                if (openExternally) {
                    try {
                        if (!URLUtil.isAssetUrl(url)) {
                            try {
                                IntentHelper.openUrl(view.getContext(), url);
                                retVal = true;
                                lastUrl = url;
                            } catch (ActivityNotFoundException e) {
                                view.loadUrl(url);
                                retVal = true;
                                lastUrl = url;
                            }
                        } else {
                            view.loadUrl(url);
                            retVal = true;
                            lastUrl = url;
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                        retVal = true;
                        lastUrl = url;
                    }
                }
                else {
                    // The internal webkit asset URL returns false so the WebView loads it on its
                    // own. about:blank is replaced by reloading lastUrl. Any other URL is loaded
                    // explicitly and recorded, which keeps lastUrl current.
                    if (!url.equals("file:///android_asset/webkit/")) {
                        if (!url.equals("about:blank")) {
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                        else {
                            view.loadUrl(lastUrl);
                        }

                        retVal = true;
                    }
                }
            }

            return retVal;
        }
    }

    @Override
    public void onBackPressed() {

        // When the WebView has history, a back press is consumed in onKeyDown, so this is reached
        // mainly when there is no earlier page to return to.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (windowColor == Color.WHITE) {
            windowColor = ThemeHelper.getWindowColor(this);
        }

        setToolbarTitle(R.string.Html49894_activity_title);

        // Must run before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        ArchiveWebViewClient client = new ArchiveWebViewClient();
        webView.setWebViewClient(client);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Path is built from the package name, e.g. package "com.example.app" gives
        // "/data/data/com.example.app/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is set only above ECLAIR_MR1 (API 7), i.e. on API 8 and later.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled controls built-in zoom, zoom support, overview mode and the wide viewport
        // together. The on-screen zoom buttons are hidden either way, so zooming, where allowed,
        // is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                //hand the download to an app that can view this type
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The server-reported MIME type picks the target app; if no app matches, the URL
                // is opened externally instead.
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    //no app handles the type, open the URL externally instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent i = getIntent();

        if (i != null) {
            //assuming there is a local HTML page defined in the intent as extra, we can load it directly here
            String intentData = i.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
            if (intentData != null) {
                page = intentData;
            }
        }

        if ((page != null) && !page.equals("")) {
            String fullUrl = "file:///android_asset/Html49894" + page;
            webView.loadUrl(fullUrl);
        }
        else {

            // With no extra, a recreated activity restores its saved back/forward list, while a
            // fresh start loads the start URL from resources.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html49894_webview_content));
            }
        }

        // Ads go into the content ad container from the layout that setContentView inflates.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAds(this, adLayout, AdConfig.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap this item between the refresh icon and the spinner.
        refreshItem = menu.findItem(R.id.refresh);

        //restore the indicator if a page is still loading
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView after the base class has finished its own teardown.
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean retVal = false;

        // Back steps through WebView history first; only with no history does the key go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            retVal = true;
        }
        else {
            retVal = super.onKeyDown(keyCode, event);
        }

        return retVal;
    }

    /**
     * Used to bring up an indeterminate loading indicator in the options menu using an action view
     */
    protected final void showLoadingIndicator() {

        if (refreshItem != null) {

            // Replaces the refresh icon with an indeterminate progress view until onPageFinished
            // clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                // The null check guards against a menu selection arriving before onCreate has
                // assigned the WebView.
                if (webView != null) {
                    webView.reload();
                }
                retVal = true;
                break;

            default:

                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Helper method to take references to the WebView and invoke a method on it (manually using reflection), and discard Exceptions silently
     *
     * @param methodName - the name of the WebView method to be invoked
     */
    private void invokeWebViewMethod(String methodName) {

        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters, e.g. "onPause" resolves
                // to WebView.onPause(); a missing or failing method leaves the call without
                // effect.
                Method webViewMethod = WebView.class.getMethod(methodName);
                webViewMethod.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing the WebView and stopping cookie sync mirrors onResume, which restarts both in
        // the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            //handle location permission requests
            case 1:
                // The break sits inside this check, so a code-1 result with no pending callback
                // falls through to the default branch and goes to the base class.
                if ((geoCallback != null) && (geoOrigin != null)) {
                    // An empty grantResults array is treated as a denial, as is any value other
                    // than PERMISSION_GRANTED.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        geoCallback.invoke(geoOrigin, true, false);
                    } else {
                        geoCallback.invoke(geoOrigin, false, false);
                    }

                    //discard the geo callback and origin
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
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
        // Stores the WebView's back/forward list in the bundle that onCreate later passes to
        // restoreState.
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
        // The inflated layout must contain webView1 and contentAdLayout, because onCreate looks
        // both up and uses them without null checks.
        setContentView(R.layout.webview_main);
    }
}
