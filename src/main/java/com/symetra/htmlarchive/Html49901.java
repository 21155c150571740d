/*
 * Shows bundled HTML pages in a WebView that has JavaScript, DOM storage and databases enabled,
 * with a toolbar refresh item that becomes a spinner while a page loads. onCreate sets up the
 * WebView and then picks the first page: the navigation extra under the asset folder, else the
 * saved WebView state, else a URL from a string resource. PageViewClient sends tel, mailto, geo,
 * market and vnd.youtube links to other apps and loads other links in place, and it sets the
 * pageLoading flag that onCreateOptionsMenu reads. ChromeClient answers geolocation prompts; when
 * runtime permission is needed it stores the callback and origin in fields, and
 * onRequestPermissionsResult answers them for request code 1. onPause and onResume forward to the
 * WebView through reflection and stop or start cookie sync.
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

public class Html49901 extends AndromoActivity {
	/**
	 * One static checker is shared by every instance; isParentReachable passes it this activity
	 * and "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	int themeId;
	private int pendingIndex;
	private boolean openExternally;
	private boolean pageLoading;
	private boolean geolocationEnabled;
	private boolean zoomEnabled;
	/**
	 * A pending geolocation request; the prompt handler sets the callback and origin together, and
	 * a permission result clears them together.
	 */
	private GeolocationPermissions.Callback geoCallback;
	private String geoOrigin;

	public Html49901() {
		this.themeId = -1;
		this.pendingIndex = -1;
		this.openExternally = false;
		this.pageLoading = false;
		this.geolocationEnabled = false;
		this.zoomEnabled = true;
		this.geoCallback = null;
		this.geoOrigin = null;
	}

	// Calls a no-argument WebView method by name through reflection, ignoring failures.
	private void invokeWebViewMethod(final String methodName) {
	    if (this.webView != null) {
	        try {
	            // getMethod finds only public methods with no parameters; a method that is
	            // missing, inaccessible or throws is skipped silently, so the lifecycle calls
	            // never fail here.
	            WebView.class.getMethod(methodName).invoke(this.webView);
	        }
	        catch (NoSuchMethodException ex) {
	        }
	        catch (IllegalAccessException ex) {
	        }
	        catch (InvocationTargetException ex) {
	        }
	    }
	}

	/**
	 * Until the options menu is built there is no item, and this does nothing; onPageFinished puts
	 * the plain item back.
	 */
	protected final void showRefreshProgress() {
	    if (this.refreshItem != null) {
	        MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Html49901.parentChecker.isReachable(this, "material");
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
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// The value -1 means no theme has been chosen yet, so the lookup runs only once.
		if (this.themeId == -1) {
			this.themeId = ThemeHelper.getThemeId(this);
		}
		this.setToolbarTitle(R.string.Html49901_activity_title);
		// The sync manager must exist before getInstance is called in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView)this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new PageViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The path comes from the package name; for package "a.b" it is
		// "/data/data/a.b/databases/".
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// ECLAIR_MR1 is API 7, so plugins are turned on from API 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// A single zoomEnabled flag drives built-in zoom, zoom support, overview mode and the wide
		// viewport, while the on-screen zoom buttons stay hidden.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				// A download goes to any app that can view that URL and MIME type; if none exists,
				// IntentHelper.openUrl gets the URL instead.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html49901.this.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(Html49901.this.webView.getContext(), url);
				}
			}
		});
		// Starting from "" makes a missing intent act like a missing extra, and the null check
		// below covers getStringExtra returning null.
		String navigationPage = "";
		final Intent intent = this.getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			this.webView.loadUrl("file:///android_asset/Html49901" + navigationPage);
		}
		else if (bundle != null) {
			this.webView.restoreState(bundle);
		}
		else {
			this.webView.loadUrl(this.getString(R.string.Html49901_webview_content));
		}
		// Ads go into the contentAdLayout container after the content is set up.
		AdLoader.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be built after a page has already started loading, so the spinner is shown
		// at once when pageLoading is still true.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			this.showRefreshProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after the superclass call and must not be used after this
		// point.
		this.webView.destroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.refresh: {
			if (this.webView != null) {
				// The item counts as handled even when there is no WebView to reload.
				this.webView.reload();
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume mirrors this method in reverse order, so the WebView and cookie sync pause and
		// resume together.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (this.geoCallback != null && this.geoOrigin != null) {
				// Code 1 matches the request made from the geolocation prompt. A pending callback
				// is answered once, granted only if the first result is PERMISSION_GRANTED, then
				// cleared so it is never answered twice. With no pending callback, control falls
				// through to the default case.
				this.geoCallback.invoke(this.geoOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
				this.geoCallback = null;
				this.geoOrigin = null;
				break;
			}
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
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		// The WebView state is saved beside the activity's own, and it is read back in onCreate when
		// no navigation extra is given.
		super.onSaveInstanceState(bundle);
		this.webView.saveState(bundle);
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

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the estimate, so a 5 MB estimate gets a 10 MB quota; the
			// current quota and total use are ignored.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is denied, and the final false means the answer
			// is not remembered.
			if (!Html49901.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// If location permission is already granted, the origin is allowed at once and nothing
			// is stored.
			if (ContextCompat.checkSelfPermission(Html49901.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// Remember the request so the permission result can answer it later.
			Html49901.this.geoCallback = callback;
			Html49901.this.geoOrigin = origin;
			// When Android asks for a rationale, a dialog comes first: OK requests the permission
			// with code 1, Cancel denies the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html49901.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// Any button other than the negative and positive ones leaves the request
						// pending.
						switch (which) {
						default: {
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							Html49901.this.geoCallback.invoke(Html49901.this.geoOrigin, false, false);
							return;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Html49901.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
						}
						}
					}
				};
				// The cancel listener covers closing the dialog with Back or a touch outside it,
				// which also denies the pending request.
				new AlertDialog.Builder(Html49901.this).setMessage(Html49901.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Html49901.this.geoCallback.invoke(Html49901.this.geoOrigin, false, false);
					}
				}).create().show();
				return;
			}
			// With no rationale needed, the permission is requested directly, and
			// onRequestPermissionsResult answers the stored callback.
			ActivityCompat.requestPermissions(Html49901.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		}
	}

	private final class PageViewClient extends WebViewClient {
		/**
		 * Holds the last URL this client loaded or handed to another app; it starts as "" and
		 * replaces about:blank loads.
		 */
		String lastUrl;

		private PageViewClient() {
			this.lastUrl = "";
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			// Clears the loading flag and the spinner, then syncs cookies so the finished page's
			// cookies are saved.
			Html49901.this.pageLoading = false;
			if (Html49901.this.refreshItem != null) {
				MenuItemCompat.setActionView(Html49901.this.refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Setting the flag before the spinner means a menu built later still shows progress.
			Html49901.this.pageLoading = true;
			Html49901.this.showRefreshProgress();
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL skips all scheme handling and goes on to the general rules
			// below.
			if (url != null && !url.equals("")) {
				final Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				// IntentHelper gets the first chance; only when it both accepts and handles the
				// URL does it end here.
				if (IntentHelper.canHandleUrl(url) && IntentHelper.handleUrl(Html49901.this, url)) {
					return true;
				}
				if (scheme != null) {
					// tel links open the dialer and do not place the call; if no dialer exists, a
					// toast is shown and the link is still consumed.
					if (scheme.equals("tel")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Html49901.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						}
						catch (Exception ex) {
							Toast.makeText(Html49901.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					// These schemes go to a viewing app; if none can start, the link loads inside
					// the WebView instead.
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html49901.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						}
						catch (Exception ex) {
							view.loadUrl(url);
							this.lastUrl = url;
							return true;
						}
					}
					if (scheme.equals("vnd.youtube")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html49901.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						}
						catch (Exception ex) {
							view.loadUrl(url);
							this.lastUrl = url;
							return true;
						}
					}
				}
			}
			boolean handled;
			// When links open externally, asset URLs still load in place, and other URLs go to
			// IntentHelper.openUrl; any failure falls back to loading in the WebView.
			if (Html49901.this.openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							IntentHelper.openUrl(view.getContext(), url);
							this.lastUrl = url;
							handled = true;
						}
						catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
							this.lastUrl = url;
							handled = true;
						}
					}
					else {
						view.loadUrl(url);
						this.lastUrl = url;
						handled = true;
					}
				}
				catch (Exception ex) {
					view.loadUrl(url);
					this.lastUrl = url;
					handled = true;
				}
			}
			else if (!url.equals("file:///android_asset/webkit/")) {
				// A blank page reloads the last URL instead.
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					this.lastUrl = url;
				}
				else {
					view.loadUrl(this.lastUrl);
				}
				handled = true;
			}
			else {
				// Returning false lets the WebView load this URL itself.
				handled = false;
			}
			return handled;
		}
	}
}
