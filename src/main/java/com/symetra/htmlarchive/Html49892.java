/*
 * An activity that shows bundled HTML pages in a WebView, sends links with special schemes to the
 * dialer or other apps, shows load progress in a refresh menu item, and lets pages use location
 * once the runtime permission is granted. onCreate configures the WebView, installs the two client
 * classes and a download listener, then loads a page from the intent extra, from the saved state,
 * or from a string resource. The page callbacks set the shared loading flag, which
 * onCreateOptionsMenu reads. Location prompts store their callback and origin in pending fields,
 * which the dialog listeners or onRequestPermissionsResult answer. Pause and resume go to the
 * WebView by reflection and to the cookie sync manager.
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

public class Html49892 extends AndromoActivity {
  /**
   * Stays null until onCreateOptionsMenu runs, so every use checks it first, because a page can
   * start loading before the menu exists.
   */
  MenuItem refreshItem;
  /**
   * -1 means the theme is not resolved yet; onCreate fills it from ThemeHelper only in that case.
   */
  int themeId = -1;

  private final class HtmlWebViewClient extends WebViewClient {
    /**
     * The URL last loaded or handed to another app; it is loaded again when about:blank is
     * requested.
     */
    String lastUrl = "";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true tells the WebView this method dealt with the URL; false lets the WebView
      // load it itself.
      boolean siteHandled = false;

      if ((url != null) && (!url.equals(""))) {
        // Handle custom URI schemes.
        Uri uri = Uri.parse(url);
        String scheme = null;
        if (uri != null) scheme = uri.getScheme();
        boolean forceBrowser = IntentHelper.canHandleUrl(url);
        // When IntentHelper reports that it can handle the URL and its handleUrl call returns
        // true, the URL is claimed here before any scheme check; if handleUrl returns false,
        // routing goes on below.
        if ((forceBrowser) && (forceBrowser = IntentHelper.handleUrl(Html49892.this, url))) return true; //Handled by intent
        if (scheme != null) {
          if (scheme.equals("tel")) {
            // Launch dialer.
            try {
              Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
              // If no dialer can start, the catch shows a toast and still returns true, so the
              // WebView does not try to load the tel URL.
              startActivity(i);
              lastUrl = url;
              return true;
            } catch (Exception ex) {
              Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
              return true;
            }
          } else if ((scheme.equals("mailto")) || (scheme.equals("geo")) || (scheme.equals("market"))) {
            // Launch another Activity that handles URLs.
            try {
              // mailto, geo and market URLs go to any app that can view them; if none starts, the
              // catch loads the URL in the WebView instead.
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(i);
              lastUrl = url;
              return true;
            } catch (Exception ex) {
              view.loadUrl(url); // Try to open URL in the browser (may show an 'unsupported URL' error).
              lastUrl = url;
              return true;
            }
          } else if (scheme.equals("vnd.youtube")) {
            // Launch YouTube app.
            try {
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(i);
              lastUrl = url;
              return true;
            } catch (Exception ex) {
              view.loadUrl(url); // Fall back to loading the URL in the WebView.
              lastUrl = url;
              return true;
            }
          }
        }
      }

      // With openExternally set, non-asset URLs go to IntentHelper.openUrl and asset URLs stay in
      // the WebView; every failure falls back to loadUrl, so siteHandled ends true on each path of
      // this branch.
      if (openExternally) {
        // Launch a new Activity.
        try {
          // If an Intent handles the URL, open it with that app.

          // Don't ask for an Intent if URL is an asset URL.
          if (!URLUtil.isAssetUrl(url)) {
            try {
              IntentHelper.openUrl(view.getContext(), url);
              lastUrl = url;
              siteHandled = true;
            } catch (ActivityNotFoundException ex) {
              view.loadUrl(url); // Try to open URL in the browser (may show an 'unsupported URL' error).
              lastUrl = url;
              siteHandled = true;
            }
          } else {
            view.loadUrl(url); // Try to open URL in the browser (may show an 'unsupported URL' error).
            lastUrl = url;
            siteHandled = true;
          }
        } catch (Exception ex) {
          view.loadUrl(url); // Try to open URL in the browser (may show an 'unsupported URL' error).
          lastUrl = url;
          siteHandled = true;
        }
      } else {
        // Load URL in this WebView.
        if (!url.equals("file:///android_asset/webkit/")) {
          // The asset webkit directory URL is left to the WebView with siteHandled false;
          // about:blank loads lastUrl again instead of blanking the page and leaves lastUrl
          // unchanged.
          if (url.equals("about:blank")) {
            view.loadUrl(lastUrl);
          } else {
            view.loadUrl(url);
            lastUrl = url;
          }
          siteHandled = true;
        }
      }

      return siteHandled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // onCreateOptionsMenu reads this flag, so a menu built during a load still shows the
      // spinner.
      loading = true;
      showRefreshProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      // Clearing the action view puts the normal refresh icon back in place of the progress
      // layout.
      if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
      // Writes the cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }
  }

  private final class HtmlChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page asked for; for example, an estimated 5 MB gives a 10 MB
      // quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // geolocationEnabled starts false, and in that case the prompt is denied at once in the else
      // branch.
      if (Html49892.this.geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Html49892.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // The answer comes later from the dialog or from onRequestPermissionsResult, so the
          // callback and origin are kept; a newer prompt replaces an older pending one.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // Permission is not granted
          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html49892.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request code 1 must match case 1 in onRequestPermissionsResult, which answers
                  // the pending callback.
                  ActivityCompat.requestPermissions(Html49892.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  // Cancel and dismissing the dialog both deny the pending origin without asking
                  // the system for the permission.
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  break;
                }
              }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            // Both buttons share one listener, and its switch tells them apart by the which value.
            new android.support.v7.app.AlertDialog.Builder(Html49892.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
          } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(Html49892.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  private int pendingValue = -1;
  private boolean openExternally = false;
  /**
   * True from onPageStarted until onPageFinished.
   */
  private boolean loading = false;
  private boolean geolocationEnabled = false;
  /** Allow pinch zooming and display zoom control in the WebView. */
  private boolean zoomEnabled = true;

  WebView webView;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Static, so all instances of this activity share one checker.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // Calls a WebView method by reflection, ignoring any failure.
  private void invokeWebViewMethod(String methodName) {
    try {
      // Looks up a no-argument WebView method by name and calls it; a null webView or a missing or
      // failing method does nothing.
      if (webView != null) WebView.class.getMethod(methodName).invoke(webView);
    } catch (NoSuchMethodException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Shows rotating progress indicator in the Refresh button, indicating that the page is loading. */
  protected final void showRefreshProgress() {
    // The progress layout replaces the refresh icon until onPageFinished clears the action view.
    if (Html49892.this.refreshItem != null)
      MenuItemCompat.setActionView(Html49892.this.refreshItem, R.layout.actionbar_indeterminate_progress);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is resolved only if it has not already been set.
    if (this.themeId == -1) this.themeId = ThemeHelper.getThemeId(this);

    setToolbarTitle(R.string.Html49892_activity_title);

    // The CookieSyncManager instance must exist before getInstance is called in onPageFinished,
    // onResume and onPause.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new HtmlChromeClient());

    if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

    webView.setWebViewClient(new HtmlWebViewClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Puts WebView databases in the app's private data folder, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Plugin state is set only above ECLAIR_MR1 (API level 7).
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);

    //Zoom control...
    webView.getSettings().setBuiltInZoomControls(this.zoomEnabled); //Enables the WebView's default pinch zooming behaviour...
    // Pinch zoom stays on when zoomEnabled is set, but the on-screen zoom buttons are hidden.
    webView.getSettings().setDisplayZoomControls(false); //Show or hide WebView's default pinch zoom control.
    webView.getSettings().setSupportZoom(this.zoomEnabled); //Enable actual support for zooming.
    webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled); //Zoom page until it fits the screen, like browsers.
    // With overview mode, this lets wide pages start zoomed out to fit the screen width.
    webView.getSettings().setUseWideViewPort(this.zoomEnabled);

    //Handle various requests to download files
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                  long contentLength) {
        // The download URL and its MIME type go to any app that can open them; if none is found,
        // the catch hands the URL to IntentHelper.openUrl.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);

        try {
          startActivity(intent);
        } catch (ActivityNotFoundException ex) {
          //Fall back to launching in browser.
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String targetPage = "";
    Intent i = getIntent();
    if (i != null) targetPage = i.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");

    // A navigation extra wins over the saved state, and the saved state wins over the default
    // content string.
    if ((targetPage != null) && (!targetPage.equals(""))) {
      String url = "file:///android_asset/Html49892" + targetPage;
      webView.loadUrl(url);
    } else {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Html49892_webview_content));
      }
    }

    // Ads load into the contentAdLayout container with the CONTENT configuration.
    AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The item is kept for the page callbacks; if a load is already running, the spinner is shown
    // at once.
    refreshItem = menu.findItem(R.id.refresh);
    if (this.loading) {
      showRefreshProgress();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();

    invokeWebViewMethod("onResume");
    // Cookie syncing runs only while the activity is in the foreground; onPause stops it again.
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  protected void onPause() {
    super.onPause();

    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The WebView is destroyed after the superclass call, and nothing may use it afterward.
    webView.destroy();
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material"); // Html49892 is under "material" category.
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean eventHandled = false;

    // Back moves through the WebView history first; the activity handles Back only when there is
    // no page to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
      webView.goBack();
      eventHandled = true;
    } else {
      eventHandled = super.onKeyDown(keyCode, event);
    }

    return eventHandled;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
    case R.id.refresh:
      handled = true;
      // Reloading fires onPageStarted, which shows the progress spinner again.
      if (this.webView != null) this.webView.reload();
      break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }

    return handled;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The activity's own state is saved first, then the WebView state.
    super.onSaveInstanceState(outState);
    // Stores the WebView history in the bundle that onCreate restores when there is no navigation
    // extra.
    webView.saveState(outState);
  }

  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
    case 1: {
      // A pending prompt is answered once and then cleared, so a later result with code 1 and
      // nothing pending goes to the superclass.
      if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          // grantResults[0] belongs to the only permission requested with code 1.
          pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
        } else {
          pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        }
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
        return;
      }
    }

    // Without a pending request, fall through to the default handling.
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
