/*
 * Shows bundled or configured HTML in a single WebView screen and decides where each link goes: in
 * the view, to another app, or to a helper class. onCreate sets up the WebView and picks the start
 * URL from an intent extra, from saved state, or from a string resource, in that order. The page
 * client and the options menu share the loading flag and refreshItem, so the refresh button shows
 * a spinner while a page loads, even when the menu is built after loading has begun. A geolocation
 * prompt stores its callback and origin in fields, and onRequestPermissionsResult answers the
 * WebView later under request code 1. The lifecycle methods pause and resume the WebView and start
 * and stop cookie syncing.
 */
package com.symetra.htmlarchive;

import android.Manifest;
import android.app.Dialog;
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

public class Html49895 extends AndromoActivity {

	/**
	 * Static, so all instances share it; it is read only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	MenuItem refreshItem;
	WebView webView;
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it in once.
	 */
	int theme = -1;
	private int customColor = -1;
	/**
	 * Nothing in this class reassigns openExternally or geolocationEnabled, so links open inside
	 * the view and location prompts are declined.
	 */
	private boolean openExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to
	 * restore the spinner.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending location request between the prompt and the permission result; both are
	 * cleared once the WebView has been answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	// invokes a public no-argument WebView method by name, ignoring any failure
	private void callWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				// getMethod finds only public methods, and every lookup or invoke failure is
				// swallowed, so a missing method makes the call a no-op.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);  
			} catch(NoSuchMethodException nsm) {
				// fail silently
			} catch (IllegalAccessException e) {
				// fail silently				
			} catch (InvocationTargetException e) {
				// fail silently				
			}
		}
	}
	
	private final class WebPageClient extends WebViewClient {
		
		/**
		 * Records the last URL this client loaded or handed off, so an about:blank navigation can
		 * reload it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {			
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if(refreshItem != null) {
				// Removing the action view replaces the spinner with the normal refresh icon.
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// The cookie manager must already exist; onCreate creates it before any page loads.
			CookieSyncManager.getInstance().sync();
			
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showProgress();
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

			// The order of checks is the helper class first, then the special schemes, then the
			// openExternally branch.
			boolean handled = false;
			
			if((url != null) && !url.equals("")) {

				// special case URL handling
				Uri uri = Uri.parse(url);
				String scheme = null;
				if(uri != null) {
					scheme = uri.getScheme();
				}

				// If the helper class claims the URL but returns false, the special-scheme checks
				// still run.
				if(IntentHelper.canHandleUrl(url)) {
					if(IntentHelper.handleUrl(Html49895.this, url)) {
						return true;
					}
				}
							
				if(scheme != null) {
					// Both branches return true, so the WebView never tries to load a tel URL
					// itself; a failed dial only shows a toast.
					if(scheme.equals("tel")) {
						try {
							Intent dialIntent = new Intent(Intent.ACTION_DIAL,
									Uri.parse(url));
							startActivity(dialIntent);
							lastUrl = url;
							return true;
						} catch(Exception ex) {
							Toast.makeText(
									getApplicationContext(),
									R.string.dialer_not_available,
									Toast.LENGTH_SHORT).show();
							return true;
						}					
					} else if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(viewIntent);
							lastUrl = url;
							return true;
						} catch(Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}					
					} else if(scheme.equals("vnd.youtube")) {
						try {
							Intent videoIntent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(videoIntent);	
							lastUrl = url;
							return true;
						} catch(Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}		
					} 
				} 
			}
			
			// Non-asset URLs go to another app, and any failure falls back to loading in the view;
			// asset URLs always stay in the view.
			if(openExternally) { 
				try {
					if(!URLUtil.isAssetUrl(url)) { 
						try {
							IntentHelper.openUrl(view.getContext(), url);
							lastUrl = url;
							handled = true;
						} catch(ActivityNotFoundException actx) {			
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} catch(Exception ex) {
					view.loadUrl(url);						
					lastUrl = url;
					handled = true;
				}									
			} else {
				
				// Returning false lets the WebView load this asset URL itself.
				if(url.equals("file:///android_asset/webkit/")) {
					handled = false;
				} else if(url.equals("about:blank")) {
					// lastUrl is kept as is, so navigating to about:blank from page X reloads page
					// X.
					view.loadUrl(lastUrl);
					handled = true;
				} else {
					view.loadUrl(url); 
					lastUrl = url;
					handled = true;
				}
			}
			
			return handled;
		}	
	}
	
	private final class WebChromeHandler extends WebChromeClient { 
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			
			if(geolocationEnabled) {
				// geolocation API is active -
				int permissionCheck = ContextCompat.checkSelfPermission(Html49895.this, Manifest.permission.ACCESS_FINE_LOCATION);
				
				// The stored callback is answered later, because the permission result arrives
				// asynchronously.
				if(permissionCheck != PackageManager.PERMISSION_GRANTED) {

					geoCallback = callback;
					geoOrigin = origin;

					// The rationale dialog sends OK to a permission request; Cancel or dismissing
					// the dialog declines at once.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html49895.this,
							Manifest.permission.ACCESS_FINE_LOCATION)) {

						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener handler = new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case Dialog.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								case Dialog.BUTTON_POSITIVE:
									// Request permission							
									ActivityCompat.requestPermissions(
											Html49895.this,
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
											1);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(
									DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder;
						builder = new android.support.v7.app.AlertDialog.Builder(Html49895.this);
						builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, handler)
						.setNegativeButton(android.R.string.cancel, handler)
						.setOnCancelListener(onCancel);						
						Dialog permissionDialog = builder.create();
						permissionDialog.show();

					} else {
						// request permission					
						ActivityCompat.requestPermissions(Html49895.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								1);
					}
				} else {
					// permission has been granted - inform webview
					callback.invoke(origin, true, false);
				}
			} else {
				// geolocation API is not active - decline
				callback.invoke(origin, false, false);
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
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is checked against the "material" key.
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

		// Resolving only while the theme is -1 keeps a value that is already set.
		if(theme == -1) {
			theme = ThemeHelper.getThemeId(this);
		}

		setToolbarTitle(R.string.Html49895_activity_title);

		// Must run before any CookieSyncManager.getInstance call, which happens in onPageFinished,
		// onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new WebChromeHandler());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);	
		
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's private data folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Plugins are enabled only above API level 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and overview
		// mode with the wide viewport fits the page to the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// download callback
		webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					// Downloads go to any app that can view the URL and MIME type; if none exists,
					// the URL is passed to the helper class instead.
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setDataAndType(Uri.parse(url), mimetype); 
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException actx) {
						IntentHelper.openUrl(webView.getContext(), url);
					}
				}}
		);

		// determine URL to load
		String targetUrl = ""; // default	
		Intent intent = getIntent();
		if(intent != null) {
			// either use it to load internal content
			targetUrl = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
		}


		if((targetUrl != null) && !targetUrl.equals("")) {
			// if set explicitly, use specified URL
			final String assetUrl = "file:///android_asset/Html49895" + targetUrl;
			webView.loadUrl(assetUrl);
		} else {

			// Saved WebView state is used only when no explicit page was requested.
			if(savedInstanceState != null) {
				// restore stored state
				webView.restoreState(savedInstanceState);
			} else {  
				// nothing set, use default URL
				webView.loadUrl(getString(R.string.Html49895_webview_content));
			}
		}

		// ads
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The layout from setContentView must contain contentAdLayout.
		AdLoader.loadAds(this, contentAdLayout, AdConfig.CONTENT);
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// reference refresh button
		refreshItem =  menu.findItem(R.id.refresh);
		
		// enable/disable progress indicator
		if(loading) {
			// If a page started loading before the menu existed, the spinner is applied now.
			showProgress();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	protected final void showProgress() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem,
					R.layout.actionbar_indeterminate_progress);
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after the superclass teardown.
		webView.destroy();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean handled = false;

		// The back key steps back through WebView history first and leaves the screen only when
		// there is none.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		final int id = item.getItemId();
		boolean handled = true;
		
		switch(id) {
			// handle locally
			case R.id.refresh: {
				if(webView != null) {
					// Reloading fires onPageStarted, which shows the spinner again.
					webView.reload();
				}
				
				break;
			}

            default: {
                handled = super.onOptionsItemSelected(item);
            }
		} 

        return handled;
	}


	@Override
	protected void onPause() {		
		super.onPause();
		// Pauses the WebView through the reflective helper, then stops cookie syncing until
		// onResume.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		switch(requestCode) {
		case 1:
			// With no pending location request there is no break, so control falls through to the
			// superclass.
			if((geoCallback != null) && (geoOrigin != null)) {
				// An empty result array, as for an interrupted request, counts as denied.
				boolean granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
				geoCallback.invoke(geoOrigin, granted, false);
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

		// Resumes the WebView through the reflective helper and restarts cookie syncing.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The activity's own state is stored first, then the WebView state.
		super.onSaveInstanceState(outState);
		// Stores the WebView history so onCreate can restore it when no page is passed in.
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
		// This layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
}
