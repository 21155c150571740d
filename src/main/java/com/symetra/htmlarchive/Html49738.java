/*
 * Shows a bundled HTML archive in a WebView as a toolbar activity, with ads, a refresh menu item,
 * file downloads and optional geolocation. onCreate configures the WebView and picks its first
 * page: a page path from the launching intent, then saved state, then a default URL from
 * resources. ArchiveWebViewClient sends page-start and page-finish events to the shared loading
 * flag and refresh item, and routes clicked links either to other apps or back into the WebView.
 * ArchiveChromeClient answers geolocation prompts and, when the runtime permission is missing,
 * keeps the prompt's callback and origin in fields until onRequestPermissionsResult receives
 * request code 1.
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

public class Html49738 extends AndromoActivity {
	WebView webView;
	/**
	 * -1 means no theme has been resolved yet; onCreate fills it from ThemeHelper once.
	 */
	int themeStyle = -1;
	MenuItem refreshItem;
	private int storedIndex = -1;
	/**
	 * While false, shouldOverrideUrlLoading takes its last branch and loads ordinary links inside
	 * this WebView instead of handing them to other apps.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied at once and the location setting is never
	 * switched on.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives the zoom controls, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt between the permission request and its result; geoOrigin is the
	 * origin that goes with it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static ParentChecker parentChecker = new ParentChecker();

	// Returns false if the page path would leave the archive's asset folder.
	private static boolean staysInAssetFolder(String page) {
		// Decoding first also catches percent-encoded dots, and backslashes become slashes; for
		// example "/a/%2E%2E/b" becomes "/a/../b" and is rejected, while "/sub/page.html" splits
		// into "", "sub", "page.html" and passes.
		String decoded = Uri.decode(page).replace('\\', '/');
		for (String segment : decoded.split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void callWebViewMethod(String methodName) {
		// Lifecycle callbacks can arrive before onCreate has assigned the view.
		if (webView == null)
			return;
		try {
			// getMethod finds only public methods; any lookup or call failure is swallowed, so a
			// missing method just makes the call do nothing.
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	protected final void showRefreshProgress() {
		if (refreshItem == null)
			return;

		// Replaces the item's icon with an indeterminate progress layout; onPageFinished removes
		// it by setting the action view back to null.
		MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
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
		if (themeStyle == -1) {
			themeStyle = ThemeHelper.getThemeId(this);
		}
		setToolbarTitle(R.string.Html49738_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/"
				+ getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is set only on platform versions newer than ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays on when zoomEnabled is true, but the on-screen buttons are hidden,
		// so zooming is by gesture only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(final String url,
					String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				// Downloads go to whatever app handles the URL and MIME type; if none exists, the
				// URL goes to IntentHelper.openUrl instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the check below allows
			// for.
			navigationPage = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")
				&& staysInAssetFolder(navigationPage)) {
			String url = "file:///android_asset/Html49738" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html49738_webview_content));
		}

		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page-load callbacks can swap the item's view for a spinner and back.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDownWasHandled = false;

		// Back steps through the WebView history first and leaves the activity only when no
		// history remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();

			keyDownWasHandled = true;
		} else {
			keyDownWasHandled = super.onKeyDown(keyCode, event);
		}

		return keyDownWasHandled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		// Stops cookie syncing while the activity is paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// If no prompt is pending, case 1 has no break and falls through to the superclass
		// handler.
		switch (requestCode) {
			case 1:
				if (geoCallback != null && geoOrigin != null) {
					boolean allow = false;
					// An empty result array, as when the request is interrupted, counts as a
					// denial.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						allow = true;
					}
					// The last argument false means the answer is not remembered for the origin,
					// and the fields are cleared so the prompt is answered only once.
					geoCallback.invoke(geoOrigin, allow, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The WebView state is saved beside the activity's own, and restoreState reads it back in
		// onCreate.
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

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {

			// The new quota is twice the estimated size, so an estimate of 5 MB gives 10 MB.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {

			if (geolocationEnabled) {
				boolean hasPermission = ContextCompat.checkSelfPermission(Html49738.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				if (!hasPermission) {
					// Stored before asking so onRequestPermissionsResult or the dialog can answer
					// the WebView later.
					geoCallback = callback;
					geoOrigin = origin;

					// When the rationale should be shown, a dialog explains the request before the
					// system permission prompt appears.
					boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
							Html49738.this, Manifest.permission.ACCESS_FINE_LOCATION);
					if (shouldShowRationale) {
						String rationaleMsg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining denies location; accepting asks for the
										// permission with code 1, which onRequestPermissionsResult
										// matches.
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Html49738.this,
												new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
												1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button counts as a denial.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html49738.this);
						builder.setMessage(rationaleMsg);
						builder.setPositiveButton(android.R.string.ok, dialogClickListener);
						builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
						builder.setOnCancelListener(dialogCancelListener);

						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Html49738.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					// The permission is already granted, so the prompt is allowed at once.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * The last URL this client loaded or sent out, used to replace an about:blank navigation.
		 */
		String lastUrl = "";
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;

			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}

			// Flushes cookies to storage after each page finishes loading.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			loading = true;
			showRefreshProgress();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(
				WebView view, String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(
				WebView view, String url) {
			boolean handled = false;

			// Null or empty URLs skip scheme routing and go straight to the branches below.
			if (url != null && !(url.equals(""))) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// IntentHelper gets the first chance, and the link is treated as handled only if
				// it both accepts and handles the URL.
				if (IntentHelper.canHandleUrl(url) && IntentHelper.handleUrl(Html49738.this, url)) {
					return true;
				}

				if (scheme != null) {
					// Phone links open the dialer; if that fails a toast is shown and true is
					// still returned, so the WebView never loads the tel URL.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									R.string.dialer_not_available,
									Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto")
							|| scheme.equals("geo")
							|| scheme.equals("market")) {
						// If no app accepts a mailto, geo or market link, the WebView loads it
						// itself.
						try {
							Intent intent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(url));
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
							Intent intent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(url));
							// YouTube app links follow the same rule: another app if one exists,
							// otherwise the WebView.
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

			if (openExternally) {
				try {
					// Only non-asset URLs leave the app; archive pages and any failed hand-off are
					// loaded in the WebView.
					if (!URLUtil.isAssetUrl(url)) {
						try {
							IntentHelper.openUrl(view.getContext(), url);
							lastUrl = url;
							handled = true;
						} catch (ActivityNotFoundException e) {
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			} else {
				String webAssetUrl = "file:///android_asset/webkit/";
				String blankUrl = "about:blank";
				// The webkit asset URL returns false so the WebView handles it by default;
				// about:blank is replaced by lastUrl, which is "" before any link has been
				// handled.
				if (!url.equals(webAssetUrl)) {
					if (!url.equals(blankUrl)) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
					handled = true;
				}
			}

			// True means this client has already dealt with the URL, so the WebView does not load
			// it again.
			return handled;
		}
	}
}
