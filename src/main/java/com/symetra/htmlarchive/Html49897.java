/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity, sending links, downloads and
 * geolocation prompts either to other apps through intents or back into the WebView. onCreate
 * configures the WebView, attaches WebClient and ChromeClient, and then picks the first page from
 * an intent extra, the saved state or a string resource. WebClient and the activity share the
 * loading flag and refreshItem, so the refresh spinner follows page loads even when the menu is
 * built in the middle of a load. ChromeClient stores a pending geolocation callback and origin,
 * which onRequestPermissionsResult answers and clears under request code 1.
 */
package com.symetra.htmlarchive;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Html49897 extends AndromoActivity {
	/**
	 * Activity internal variables
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Assigned from the layout in onCreate; onKeyDown, onDestroy and onSaveInstanceState use it
	 * without a null check, so they rely on onCreate having run.
	 */
	WebView webView;

	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every use checks for null first.
	 */
	MenuItem refreshItem;
	
	/**
	 * -1 marks "not resolved yet"; onCreate asks ThemeHelper only while it still holds -1.
	 */
	int themeId = -1;
    private int pendingIndex = -1;

	/**
	 * Starts false and is never reassigned in this class, so shouldOverrideUrlLoading always takes
	 * its in-WebView branch.
	 */
	private boolean externalLinks = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restore
     * the spinner when the menu is created while a page loads.
     */
    private boolean loading = false;
	
	/**
	 * Starts false and is never reassigned here, so onCreate leaves WebView geolocation off and
	 * ChromeClient denies each prompt at once.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * One switch that drives the five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's geolocation callback and origin while a permission request is
	 * outstanding; onRequestPermissionsResult answers it and resets both to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


	/**
	 * Activity internal helper methods
	 */
	
	protected final void showRefreshProgress() {
		if (refreshItem!=null) {
			// Swaps the refresh icon for an indeterminate progress view; onPageFinished passes
			// null to bring the icon back.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		if (webView!=null) {
			try {
				// The method is looked up by name at runtime, so a WebView without it simply skips
				// the call instead of failing.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}


	/**
	 * Activity internal classes
	 */
	private final class WebClient extends WebViewClient {
		/**
		 * Remembers the last URL loaded or handed to another app; it is reloaded when the page
		 * asks for about:blank.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            loading = false;

			if(refreshItem!=null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			
			// Flushes cookies set by the finished page to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;

			showRefreshProgress();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// true tells the WebView not to load the URL itself, because this method already dealt
			// with it.
			boolean res = false;

			// Let the helper handle special urls
			if(url != null && !url.equals("") && IntentHelper.canHandleUrl(url) && IntentHelper.handleUrl(Html49897.this, url)) {
				res = true;
			} else {

				// Check for special intent scheme
				if (url != null && !url.equals("")) {
					// Example: "tel:123" parses to scheme "tel" and opens the dialer with
					// ACTION_DIAL instead of loading in the page.
					Uri uri = Uri.parse(url);
					String scheme = null;
					if (uri != null) scheme = uri.getScheme();
					if (scheme != null) {
						if (scheme.equals("tel")) { // "tel" intent
							try {
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
								startActivity(intent);
								lastUrl = url;

								res = true;
							} catch (Exception e) {
								// Without a dialer a toast is shown, and res is still true so the
								// WebView does not try to render a tel URL.
								Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();

								res = true;
							}
						} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) { // other intents
							try {
								// mailto, geo and market URLs go to whatever app handles
								// ACTION_VIEW; if none starts, the WebView loads the URL instead.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
								lastUrl = url;

								res = true;
							} catch (Exception e) {
								view.loadUrl(url);
								lastUrl = url;

								res = true;
							}
						} else if (scheme.equals("vnd.youtube")) { // youtube
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
									lastUrl = url;

									res = true;
								} catch (Exception e) {
									view.loadUrl(url);
									lastUrl = url;

									res = true;
								}
						}
					}
				}
			}

			// NOT an intent scheme: Check and handle whether the url should be opened by Android
			if (!res) {
				if (externalLinks) {
					try {
						// Non-asset URLs go to an outside app, falling back to the WebView;
						// bundled asset URLs always stay inside the WebView.
						if (!URLUtil.isAssetUrl(url)) {
							try {
								IntentHelper.openUrl(view.getContext(), url);
								lastUrl = url;

								res = true;
							} catch (ActivityNotFoundException e) {
								view.loadUrl(url);
								lastUrl = url;

								res = true;
							}
						} else {
							view.loadUrl(url);
							lastUrl = url;

							res = true;
						}
					} catch (Exception e) {
						// Any other failure while handing off the URL also falls back to loading
						// it in the WebView.
						view.loadUrl(url);
						lastUrl = url;

						res = true;
					}
				} else {
					// Every URL is loaded explicitly and res becomes true, except this one asset
					// path, for which res stays false so the WebView handles it by default.
					if (!url.equals("file:///android_asset/webkit/")) {
						if(!url.equals("about:blank")) {
							view.loadUrl(url);
							lastUrl = url;
						} else {
							// about:blank is replaced by reloading lastUrl, and lastUrl itself is
							// left unchanged.
							view.loadUrl(lastUrl);
						}

						res = true;
					}
				}
			}

			return res;
		}

	}
	
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates; for example an estimate of 1048576 bytes
			// yields a quota of 2097152 bytes.
			quotaUpdater.updateQuota(estimatedSize*2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // Without the location permission the callback is parked in the fields, and the
                // answer arrives later through the dialog or through onRequestPermissionsResult.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html49897.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49897.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String geolocationRequiredMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case in
                                        // onRequestPermissionsResult that answers the pending
                                        // callback.
                                        ActivityCompat.requestPermissions(Html49897.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining denies the pending origin; retain is false, so
                                        // the WebView asks again on the next request.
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

                        android.support.v7.app.AlertDialog geolocationDialog = (new android.support.v7.app.AlertDialog.Builder(Html49897.this)).setMessage(geolocationRequiredMessage)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create();
                        geolocationDialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Html49897.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                else {
                    // Permission is already held, so the origin is allowed at once without the
                    // WebView remembering the choice.
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }

	}
	


	/**
	 * Activity event handlers
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(themeId==-1) themeId = ThemeHelper.getThemeId(this);
		
		setToolbarTitle(R.string.Html49897_activity_title);

		// Must be created before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new WebClient());

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Keeps Web SQL databases under the app's own data directory, named after its package.
		webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webSettings.setDomStorageEnabled(true);
		
		// Plugin state is only set on API levels above ECLAIR_MR1.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) webSettings.setPluginState(WebSettings.PluginState.ON);
		
		webSettings.setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(zoomEnabled);
		webSettings.setLoadWithOverviewMode(zoomEnabled);
		webSettings.setUseWideViewPort(zoomEnabled);
				

		// Listener implementation to download files via external application
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		    	// Hands the download to an app that views this URL and MIME type; if none exists,
		    	// IntentHelper.openUrl opens the URL instead.
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(intent);
		        } catch(ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
		        }
		    }

		});

		// Loading of the start page
		String startPage = "";
		
		// Check whether special start page is stored in the intents data
		Intent intent = getIntent();
		// startPage is null when the extra is missing; the null check on the next line covers
		// that.
		if(intent!=null) startPage = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");

		if(startPage!=null && !startPage.equals("")) {
			String urlStr = "file:///android_asset/Html49897" + startPage;
			webView.loadUrl(urlStr);
		}
		else if(savedInstanceState!=null) {
			// Saved WebView state is used only when the intent names no start page, so an explicit
			// page always wins over restoring.
			webView.restoreState(savedInstanceState);
		}
		else {
			// First launch with no extra and no saved state loads the URL from the string
			// resource.
			webView.loadUrl(getString(R.string.Html49897_webview_content));
		}
		
		AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	// Handling presses on the back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading when the menu is built, so the spinner is shown at once in
        // that case.
        if(loading) showRefreshProgress();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Further activity event handlers
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the WebView's resources after the activity's own teardown.
		webView.destroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView's timers and media through reflection.
		invokeWebViewMethod("onResume");
		
		// Resume cookie synchronization when returning to the View
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView's work through reflection while the activity is not in the
		// foreground.
		invokeWebViewMethod("onPause");
		
		// Stop syncing cookie-data when the activity gets left in the background
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The activity's own view state is stored first, then the WebView state.
		super.onSaveInstanceState(outState);
		// Adds back/forward history to the bundle; onCreate restores it when no start page is
		// given.
		webView.saveState(outState);
	}

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares it.
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // With nothing pending, a result for code 1 falls through to the superclass like
                // any other code.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allow = false;
                    // a single permission is sufficient for allowing geolocation
                    if (grantResults.length > 0) {
                        // An empty result array, as when the request is interrupted, leaves allow
                        // false and so denies the origin.
                        allow = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);

                    // Clearing both fields keeps a later result from answering a stale callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
