/*
 * Shows bundled HTML pages in a WebView and decides how links, downloads, geolocation prompts and
 * the back key are handled. onCreate sets up the view's settings, attaches a PageClient and a
 * ChromeClient, and picks the first page from an intent extra, saved state or a string resource.
 * PageClient keeps the loading flag and the refresh item's progress view in step, and
 * onCreateOptionsMenu reads that flag because the menu may be built after a page has started
 * loading. A geolocation prompt that still lacks the runtime permission parks its callback and
 * origin in fields, which onRequestPermissionsResult later answers and clears.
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

public class Html49905 extends AndromoActivity {
    /**
     * Shared by every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  WebView webView;
  /**
   * -1 marks the theme id as not yet fetched, and onCreate fills it in.
   */
  int themeId = -1;
  /**
   * Stays null until onCreateOptionsMenu runs, so each use checks for null first.
   */
  MenuItem refreshItem;
  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it. If the
   * method does not exist or throws, nothing happens, so onPause and onResume still work on
   * platform levels that lack the method.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      // Invoke the given WebView method, if it exists.
      try { WebView.class.getMethod(methodName).invoke(webView); } catch (NoSuchMethodException ignored) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) { }
    }
  }
  /**
   * Replaces the refresh button with an indeterminate progress view. onPageFinished puts the
   * button back by setting the action view to null.
   */
  protected final void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }
  }
  private int counter=-1;
  /**
   * Chooses the branch of shouldOverrideUrlLoading that handles ordinary links; false keeps them
   * inside the WebView.
   */
  private boolean externalLinks=false;
  private static final int PERMISSION_REQUEST_CODE_GEOLOCATION = 1;
  /**
   * True from onPageStarted until onPageFinished.
   */
  private boolean loading=false;
  /**
   * Controls both the WebView geolocation setting in onCreate and the prompt handling in
   * ChromeClient; when false, every prompt is denied.
   */
  private boolean geolocationEnabled=false;
  /**
   * Drives four zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled=true;
  /**
   * Holds a geolocation prompt that is waiting on the runtime permission; it is set together with
   * pendingGeoOrigin and cleared once the result arrives.
   */
  private GeolocationPermissions.Callback pendingGeoCallback=null;
  private String pendingGeoOrigin=null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
  protected boolean getHandleCustomWindowColor() { return false; }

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

    // Handles web page client events.
    private final class PageClient extends WebViewClient {
    /**
     * The last URL this client loaded or handed to another app. It starts empty and replaces
     * about:blank navigations.
     */
    String lastUrl="";
    @Override
    public void onPageFinished(WebView view, String url) {
      // Clears the loading state and the progress view, then writes cookies out through the sync
      // manager.
      loading=false;
      if (refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, null);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Intercepts nothing; every request goes to the network or the assets as usual.
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      loading = true;
      showRefreshProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onLoadResource(WebView view,String url){}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true tells the WebView the URL has been dealt with. Checks run in this order:
      // IntentHelper, then tel, mailto, geo, market and vnd.youtube schemes, then the
      // externalLinks branch.
      boolean rv = false;
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        String protocol = null; if (uri != null) { protocol = uri.getScheme(); }
        // Returns early only when handleUrl reports success; otherwise the later checks still
        // apply.
        if (IntentHelper.canHandleUrl(url)) { if (IntentHelper.handleUrl(Html49905.this, url)) { return true; } }
        if (protocol != null) {
          if (protocol.equals("tel")) {
            try {
              // Opens the dialer without placing a call. If no dialer exists, a toast appears and
              // true is still returned, so the WebView never tries to load the tel URL.
              Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); startActivity(intent); lastUrl = url; return true;
            } catch(Exception e) { Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show(); return true; }
          } else if (protocol.equals("mailto") || protocol.equals("geo") || protocol.equals("market")) {
            try {
              // Hands the URL to another app. If no app can take it, the URL is loaded in the view
              // instead.
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(intent); lastUrl = url; return true;
            } catch(Exception e) { view.loadUrl(url); lastUrl = url; return true; }
          } else if (protocol.equals("vnd.youtube")) {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(intent); lastUrl = url; return true;
            } catch (Exception e) { view.loadUrl(url); lastUrl = url; return true; }
          }
        }
      }
      // Non-asset URLs are passed to IntentHelper.openUrl. Asset URLs, and any failure to open a
      // URL, fall back to loading it in the view.
      if (externalLinks) {
        try {
          if (!URLUtil.isAssetUrl(url)) {
            try { IntentHelper.openUrl(view.getContext(), url); lastUrl = url; rv = true; } catch (ActivityNotFoundException e) {
              view.loadUrl(url); lastUrl = url; rv = true; }
          } else { view.loadUrl(url); lastUrl = url; rv = true; }
        } catch (Exception e) { view.loadUrl(url); lastUrl = url; rv = true; }
      } else {
        // The webkit asset URL returns false so the WebView loads it itself, and about:blank
        // reloads lastUrl. For example, after a.html has been loaded from assets, a jump to
        // about:blank shows a.html again. Any other URL is loaded and recorded.
        if (url.equals("file:///android_asset/webkit/")) { rv = false; } else if (!url.equals("about:blank")) {
          view.loadUrl(url); lastUrl = url; rv = true; } else { view.loadUrl(lastUrl); rv = true; }
      }
      return rv;
    }
  }

    private final class ChromeClient extends WebChromeClient {
    @Override
    public void  onExceededDatabaseQuota(String url, String databaseIdentifier,
                                         long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Doubles the site's estimate, so an estimate of 5 MB gives a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // Denies when the feature is off and allows when the permission is already held; otherwise
      // stores the request and asks for the permission. The last false argument means the answer
      // is not remembered for later prompts.
      if (geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Html49905.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          pendingGeoCallback = callback; pendingGeoOrigin = origin;
          // When the system asks for a rationale, a dialog comes first. OK starts the permission
          // request, and Cancel answers the page with a denial straight away.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html49905.this, Manifest.permission.ACCESS_FINE_LOCATION))
          {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html49905.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_GEOLOCATION);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        break;
                    }
                  }
                };
            // Dismissing the dialog counts as a denial, so the page is not left waiting for an
            // answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html49905.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
          } else { ActivityCompat.requestPermissions(Html49905.this,
              new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_CODE_GEOLOCATION); }
        } else { callback.invoke(origin, true, false); }
      } else { callback.invoke(origin, false, false); }
    }
  }
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The theme id is fetched only once per instance, with -1 meaning not yet set.
    if (themeId==-1) { themeId=ThemeHelper.getThemeId(this); }
    setToolbarTitle(R.string.Html49905_activity_title);
    // Creates the sync manager that onPageFinished, onPause and onResume later reach through
    // getInstance.
    CookieSyncManager.createInstance(this);
    // Initialise the views.
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    // Enable Javascript
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setLightTouchEnabled(true);
    // Enable HTML5 Support
    settings.setDatabaseEnabled(true);
    // Builds the HTML5 database folder from the package name, in the form
    // /data/data/<package>/databases/.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    settings.setDatabasePath(databasePath);
    settings.setDomStorageEnabled(true);
    // Plugin state is set only above ECLAIR_MR1 (API 7).
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Enable zoom
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Keeps pinch zoom but hides the on-screen zoom buttons.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Offers each download to an app that can view its URL and MIME type. If no such app exists,
    // the URL goes to IntentHelper.openUrl.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(Uri.parse(url), mimetype);
        try { startActivity(i); } catch (ActivityNotFoundException e) { IntentHelper.openUrl(webView.getContext(), url); }
      } });
    String url="";
    Intent i = getIntent(); if (i!=null) { url=i.getStringExtra("com.symetra.tk.NAVIGATION_PAGE"); }
    if (url!=null && !url.equals("")) { url = "file:///android_asset/Html49905" + url; webView.loadUrl(url); } else {
      if (state != null) { webView.restoreState(state); } else { webView.loadUrl(getString(R.string.Html49905_webview_content)); } }
    // Fills the content ad container below the WebView.
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout); AdLoader.loadAds(this, contentAdLayout, AdConfig.CONTENT);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) { MenuInflater inflater = getMenuInflater();
    // If a page is already loading when the menu is built, progress shows at once.
    inflater.inflate(R.menu.webview_options_menu, menu); refreshItem = menu.findItem(R.id.refresh);
    if (loading) { showRefreshProgress(); } return super.onCreateOptionsMenu(menu); }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh is reported as handled even when webView is null.
    boolean processed = false; switch (item.getItemId()) { case R.id.refresh: processed = true; if (webView != null) {
      webView.reload(); } break; default: processed = super.onOptionsItemSelected(item); break; } return processed; }

  @Override
  protected void onDestroy() { super.onDestroy(); webView.destroy(); }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean processed = false;
    // Back first moves through the WebView's history; only when there is none does the base class
    // handle the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      processed = true; webView.goBack();
    } else { processed = super.onKeyDown(keyCode, event); }
    return processed;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Answers the stored prompt once, then clears it. Access is allowed only if the first result
      // is granted; an empty result array, as from an interrupted request, counts as a denial.
      case PERMISSION_REQUEST_CODE_GEOLOCATION: if (pendingGeoCallback != null && pendingGeoOrigin != null) {
        boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false); pendingGeoCallback = null; pendingGeoOrigin = null; break; }
        // Without a pending request, fall through to the default handling.
      default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); } }

  @Override
  protected void onPause() {
    // Pausing pauses the WebView and stops cookie sync; onResume undoes both in the same order.
    super.onPause(); invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  @Override
  protected void onResume() {
    super.onResume(); invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  @Override
  public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); webView.saveState(state); }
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
        // Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
