/*
 * Shows HTML content in a WebView inside a toolbar activity. The first page comes from an asset
 * path built from an intent extra, or from a restored WebView state, or from a URL held in a
 * string resource. A custom WebViewClient routes link clicks: a helper gets first refusal, then
 * dial, mail, map, store and video-app schemes go to external activities, and any other URL goes
 * either to an external opener or back into the WebView. The page-loading flag is shared with the
 * options menu, so the refresh item shows a spinner during a load. Location prompts wait in fields
 * until onRequestPermissionsResult answers request code 1.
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

/**
 * A WebView class functioning as an HTML file container that shows web pages stored locally on the device.
 *
 */
public class Html49899 extends AndromoActivity {
	
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Stores the theme ID for the activity. */
    int themeResId = -1;

    /** Object representing the WebView component in the layout file. */
    WebView webView;
    
    /** Object representing the Refresh option in the Options menu. */
    MenuItem refreshItem;
    
    private int pendingIndex = -1;
    
    /** Indicates whether web browser can open links in an external app. */
    private boolean openExternally = false;
    
    /** A boolean storing whether the page is currently loading. */
    private boolean pageLoading = false;
    
    /** A boolean storing whether geolocation is enabled in the WebView. */
    private boolean geolocationEnabled = false;
    
    /** A boolean storing whether in-app page zoom controls are enabled. */
    private boolean zoomEnabled = true;
    
    /** A reference to callback used for a web location API call pending app permission. */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    
    /** A reference to the web location API call origin pending app permission. */
    private String pendingGeoOrigin = null;
    
    /**
     * Reads and writes the activity's pageLoading and refreshItem fields, so menu code and page
     * events stay in step.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL this client loaded or handed off, so an about:blank navigation can
		 * reload it; starts empty.
		 */
		String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// Clears the loading flag and removes the spinner, then flushes in-memory cookies to
        	// storage so they persist.
        	pageLoading = false;
        	if (refreshItem != null) {
        		MenuItemCompat.setActionView(refreshItem, null);
        	}
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// The flag is set before the spinner is shown, so a menu created later during this
        	// load can show the spinner too.
        	pageLoading = true;
        	showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        }

        @SuppressLint("NewApi")
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        /**
         * Returns true when the app dealt with the URL itself, including by calling loadUrl on the
         * view, and false to let the WebView load it normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean handled = false;

        	Uri uri = null;
        	
        	// Null or empty URLs are never parsed, so scheme stays null and only the generic
        	// branch below applies.
        	if ((url != null) && (!url.equals(""))) {
        		uri = Uri.parse(url);
        	}
        	
        	String scheme = null;
        	if (uri != null) {
        		scheme = uri.getScheme();
        	}
        	
	        // If the helper says it can handle the URL but then reports failure, processing goes
	        // on to the scheme checks.
	        if ((url != null) && (!url.equals("")) && IntentHelper.canHandleUrl(url)) {
	            if (IntentHelper.handleUrl(Html49899.this, url)) {
	            	return true;
	            }
	        }
        	if (scheme != null) {
	        	// tel links open the dialer with the number filled in; if no activity takes them,
	        	// a toast is shown and the URL is still claimed, so the WebView never loads it.
	        	if (scheme.equals("tel")) {
	        		try {
	        			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		        		startActivity(intent);
			            lastUrl = url;
		        		handled = true;
	        		} catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
		        	    handled = true;
	        		}
	        	} else if ((scheme.equals("mailto")) || (scheme.equals("geo")) || (scheme.equals("market"))) {
	        		try {
	        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        		startActivity(intent);
			            lastUrl = url;
		        		handled = true;
	        		} catch (Exception e) {
	        			// With no app for the scheme, the link loads in the WebView instead and is
	        			// still marked handled.
	        			view.loadUrl(url);
        			    lastUrl = url;
	        		    handled = true;
	        		}
	
	        	} else if (scheme.equals("vnd.youtube")) { //app scheme of the YouTube app
	        		try {
	        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        		startActivity(intent);
			            lastUrl = url;
		        		handled = true;
	        		} catch (Exception e) {
	        			view.loadUrl(url);
        			    lastUrl = url;
	        		    handled = true;
	        		}
	        	} 
        	} 
        		
        	// Reached for any scheme not listed above and for URLs with no scheme, since every
        	// listed scheme sets handled.
        	if (!handled) {
        		if (openExternally) {
            		try {
            			// Asset URLs stay in the WebView. Other URLs go to an external opener,
            			// which falls back to in-view loading when no activity accepts them or any
            			// other exception is thrown.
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
	        	    // This exact asset path is left unclaimed, so the method returns false and the
	        	    // WebView loads it itself.
	        	    if (!url.equals("file:///android_asset/webkit/")) {
	        	    	if (!url.equals("about:blank")) {
		            	    view.loadUrl(url);
		        		    lastUrl = url;
	        		    } else {
		        			// lastUrl is not updated here, so repeated about:blank links keep
		        			// returning to the same page. For example, after a.html loads, a link
		        			// to about:blank reloads a.html.
		        			view.loadUrl(lastUrl);
	        		    }
	        		    handled = true;
	
	        	    }
        	    }
        	}
        	
        	return handled;
        }
    }

	@SuppressLint({
			"SetJavaScriptEnabled", "NewApi", "WorldReadableFiles" })
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// The theme is looked up only while the field still holds -1.
    	if (themeResId == -1) themeResId = ThemeHelper.getThemeId(this);

		setToolbarTitle(R.string.Html49899_activity_title);
        
	    // The sync manager must exist before onPageFinished, onPause and onResume call getInstance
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
		// Web SQL databases go in the app's private databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // All four zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden
        // either way. With zoomEnabled true, pinch zoom works and wide pages are scaled to fit the
        // screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled); //zoom controls
        webView.getSettings().setDisplayZoomControls(false); //hide embedded zoom controls without using reflection
        webView.getSettings().setSupportZoom(zoomEnabled); //registers and responds to the zoom gesture
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled); // operate page big for devices with less width than page
        webView.getSettings().setUseWideViewPort(zoomEnabled);

	    webView.setDownloadListener(new DownloadListener() {

	    	@Override
			public void onDownloadStart(final String url, final String userAgent,
	                final String contentDisposition, final String mimeType,
	                final long contentLength) {
                // A download goes to any app that can view its URL with the given MIME type; if
                // none exists, the URL goes to the helper's opener instead.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	IntentHelper.openUrl(webView.getContext(), url);
                }
	        }
	    });
	    
	    String pageName = "";
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// getStringExtra may return null, which the next check treats like an empty name.
	    	pageName = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
	    }
	    
        if ((pageName != null) && (!pageName.equals(""))) {
        	final String baseUrl = "file:///android_asset/Html49899";
    	    String url = baseUrl + pageName;
    	    webView.loadUrl(url);
        } else {
		    // Without a page extra, a saved WebView state takes priority over the default content
		    // from resources.
		    if (savedInstanceState != null) {
		    	webView.restoreState(savedInstanceState);
		    } else {
			    webView.loadUrl(getString(R.string.Html49899_webview_content));        
		    }
        }
        
	    AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

    @Override
    protected void setContentView() {
    	setContentView(R.layout.webview_main);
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
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebView after the activity has run its own teardown.
		webView.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
    	// Called by reflection; if WebView has no such method, the lookup fails silently and only
    	// cookie syncing stops.
    	invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
    	invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failing call is ignored, and nothing runs while webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				java.lang.reflect.Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; only when there is none does the activity
	    // handle the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	private final class ArchiveChromeClient extends WebChromeClient {

    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    	    // Grants twice the page's estimate whatever the current quota; an estimate of
    	    // 1,000,000 bytes yields 2,000,000.
    	    quotaUpdater.updateQuota(estimatedSize * 2);
    	}

    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		// With geolocation off, every origin is refused without asking and nothing is stored.
    		if (geolocationEnabled) {
	    		// Do we have android.permission.ACCESS_FINE_LOCATION?
	    	    int permissionCheck = ContextCompat.checkSelfPermission(Html49899.this, Manifest.permission.ACCESS_FINE_LOCATION);
	    	    
	    	    // Callback and origin are parked so a later dialog or permission result can answer
	    	    // the page; a new prompt overwrites any earlier one.
	    	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    	    	// request
	    	    	pendingGeoCallback = callback;
	    	    	pendingGeoOrigin = origin;
	    	    	// When the system says an explanation is due, a dialog asks first: OK requests
	    	    	// the permission, while Cancel or dismissing the dialog denies the origin at
	    	    	// once.
	    	    	if (ActivityCompat.shouldShowRequestPermissionRationale(Html49899.this,
	    	                Manifest.permission.ACCESS_FINE_LOCATION)) {
	    	    		
	    	    		final String message = getString(R.string.location_permission_request);
	    	    		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
	    	    	        public void onClick(DialogInterface dialog, int which) {
	    	    	            switch (which){
	    	    	            case DialogInterface.BUTTON_POSITIVE:
	    	    	            	// Request code 1 must match the case in
	    	    	            	// onRequestPermissionsResult that resolves the pending
	    	    	            	// callback.
	    	    	            	ActivityCompat.requestPermissions(Html49899.this,
		    	                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		    	                            1);
	    	    	                break;

	    	    	            case DialogInterface.BUTTON_NEGATIVE:
	    	    	            	// Denies the origin with retain set to false, so the decision
	    	    	            	// is not remembered and the page may ask again.
	    	    	            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	    	    	            	break;
	    	    	            }
	    	    	        }
	    	    	    };

		    	    	DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		    	    		public void onCancel(DialogInterface dialog) {
		    	    			pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		    	    		}
		    	    	};
	    	    		
	    	    		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html49899.this)
	    	    			.setMessage(message)
	    	    			.setPositiveButton(android.R.string.ok, onClickListener)
	    	    			.setNegativeButton(android.R.string.cancel, onClickListener)
	    	    			.setOnCancelListener(onCancelListener);
	    	    		builder.create().show();
	    	    	} else {
	    	    		ActivityCompat.requestPermissions(Html49899.this,
	    	                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	    	                    1);
	    	    		// the result is handled in onRequestPermissionsResult
	    	    	}
	    	    	
	    	    } else {
	    	    	// permission granted
	    	        callback.invoke(origin, true, false);
	    	    }
    		} else {
    			// geolocation is disabled
    			callback.invoke(origin, false, false);
    		}
    	}
	
    }

	@Override
    protected String getActivityTypeForAnalytics() {
    	return "HTML Archive";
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.webview_options_menu, menu);
			refreshItem = menu.findItem(R.id.refresh);
	        // The menu may be built after a load has begun, so the spinner is restored here from
	        // the loading flag.
	        if (pageLoading) {
	        	showRefreshProgress();
	        }
		    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Refresh always returns true; any other item takes the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
	        break;
	    default:
			result = super.onOptionsItemSelected(item);
		}
	    
	    return result;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history into the bundle that onCreate passes to restoreState when no page
		// extra is given.
		webView.saveState(outState);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // With no pending request, code 1 skips this block and falls through to the
	            // superclass like any other code.
	            if (pendingGeoCallback != null && pendingGeoOrigin != null) {
		            // Empty results count as denied, so both {} and {PERMISSION_DENIED} give
		            // false; the pending fields are then cleared so the callback fires once.
		            boolean grantedFineLocation = (grantResults.length > 0)
		                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		            pendingGeoCallback.invoke(pendingGeoOrigin, grantedFineLocation, false);
		            pendingGeoCallback = null;
		            pendingGeoOrigin = null;
		            break;
	            }
	            // no pending request: falls through to the default handling
	        }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	}
	
	/**
	 * Replaces the refresh item with an indeterminate progress view and does nothing before the
	 * options menu exists; onPageFinished removes it.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}	
    }
}
