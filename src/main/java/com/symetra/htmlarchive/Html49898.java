/*
 * Shows HTML content in a WebView inside a toolbar activity. onCreate sets up the view, then loads
 * one of three things: an asset page named by an intent extra, the saved WebView history, or a
 * default URL from resources. The inner WebViewClient sends special link schemes to other apps and
 * loads other URLs in place or outside the view, depending on a flag; it also shows a refresh
 * spinner on the toolbar menu while a page loads. The inner WebChromeClient doubles database quota
 * and answers geolocation prompts, holding the WebView callback and origin in fields until the
 * runtime permission result arrives in onRequestPermissionsResult.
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

/**
 * HTML activity.
 */

public class Html49898 extends AndromoActivity {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * use here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the theme is not resolved yet; onCreate asks ThemeHelper only while it is still -1,
     * so a value set earlier is kept.
     */
    int themeId = -1;
    private int selectedIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading opens non-asset URLs through IntentHelper instead of
     * loading them in the WebView.
     */
    private boolean openExternally = false;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * spinner when the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Controls two things: the WebView geolocation setting in onCreate, and whether geolocation
     * prompts are ever granted.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives four settings: built-in zoom, zoom support, overview mode and wide viewport.
     */
    private boolean zoomControlsEnabled = true;

    /**
     * geoCallback and geoOrigin keep a geolocation prompt pending between the permission request
     * and its result; onRequestPermissionsResult answers the callback and clears both.
     */
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_GEOLOCATION = 1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (themeId == -1) {
	    	themeId = ThemeHelper.getThemeId(this);
        }
	    setToolbarTitle(R.string.Html49898_activity_title);

	    // The sync manager instance must exist before onPause, onResume and onPageFinished call
	    // CookieSyncManager.getInstance().
	    CookieSyncManager.createInstance(this);

	    webView = (WebView) findViewById(R.id.webView1);
	    webView.setWebChromeClient(new HtmlChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

	    webView.setWebViewClient(new HtmlWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    // The path is built from the package name, so a package "a.b" gives
	    // "/data/data/a.b/databases/".
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
	    // The plugin state is set only on API levels above ECLAIR_MR1.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
	    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
	    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // For a download, the code first tries to open an app matching both the URL and its MIME
        // type; if no activity accepts it, the URL is handed to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(Uri.parse(url), mimetype);

            	try {
            		startActivity(intent);
            	} catch (ActivityNotFoundException ex) {
            		IntentHelper.openUrl(Html49898.this.webView.getContext(), url);
            	}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be missing, in which case navigationPage becomes null; the check below
			// handles null and empty values.
			navigationPage = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
		}
		
	    if (navigationPage != null && !navigationPage.equals("")
	    		&& isWithinAssetFolder("file:///android_asset/Html49898" + navigationPage)) {
	    	String assetUrl = "file:///android_asset/Html49898" + navigationPage;
	    	webView.loadUrl(assetUrl);
	    }
	    else if (savedInstanceState != null) {
	    	webView.restoreState(savedInstanceState);
	    }
	    else {
			webView.loadUrl(getString(R.string.Html49898_webview_content));
	    }

        // Ads go into the contentAdLayout container from the layout set in setContentView.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	// Returns false if any path segment of the URL refers to a parent folder.
	private static boolean isWithinAssetFolder(String url) {
		// getPathSegments returns decoded segments, so each one is split again on "/" and "\". For
		// example, "..%2Fx" decodes to the segment "../x", and splitting it yields "..", which
		// returns false.
		for (String segment : Uri.parse(url).getPathSegments()) {
			for (String part : segment.split("[/\\\\]")) {
				if (part.equals("..")) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, because onCreate looks up both
		// ids.
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Label that identifies this screen type in analytics.
		return "HTML Archive";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
	      return true;
	}
	
	@Override
    protected boolean isParentReachable() {
	  	// Whether the parent is reachable is decided by the shared checker with the "material" key.
	  	return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept for the spinner toggles. It stays null until the menu is
        // inflated, which is why every use checks for null first.
        refreshItem = menu.findItem(R.id.refresh);

		// show the progress indicator if a page is still loading
        if (pageLoading) {
        	showRefreshSpinner();
        }

		return super.onCreateOptionsMenu(menu);
	}

	protected final void showRefreshSpinner() {
		if (refreshItem != null) {
			// Swaps the refresh icon for an indeterminate progress layout; onPageFinished restores
			// the icon by setting the action view back to null.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refresh:
            	// Reloads the current page; onPageStarted and onPageFinished then show and hide
            	// the spinner again.
            	if (webView != null) {
            		webView.reload();
            	}

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first, and only reaches the default handling when
        // there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
           	webView.goBack();
	        return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	
	    // The WebView history is saved beside the activity's own state; onCreate restores it when
	    // no navigation page is given.
	    super.onSaveInstanceState(savedInstanceState);
	    webView.saveState(savedInstanceState);
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the WebView after the superclass teardown.
    	webView.destroy();
	}

	// Calls a no-argument WebView method by name, ignoring failures.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looks the method up by name at run time, so a WebView without a public
				// no-argument method of that name throws an exception that is silently ignored.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onPause() {
    	super.onPause();

    	invokeWebViewMethod("onPause");
    	// Cookie syncing stops while the activity is paused; onResume starts it again.
    	CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();

    	invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode)
		{
			case PERMISSIONS_GEOLOCATION:
			{
				// Handled only while a prompt is pending; otherwise the break is skipped and the
				// result falls through to the superclass. An empty result array, as happens when
				// the request is cancelled, counts as denied. The final false means the decision
				// is not retained.
				if (geoCallback != null && geoOrigin != null) {
					boolean allow = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					geoCallback.invoke(geoOrigin, allow, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL this client loaded or handed to another app; it starts empty and is
		 * reloaded when about:blank is requested.
		 */
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView viewer, String url) {
		    
		    // Check order: IntentHelper first, then specific schemes, then the general rule below.
		    // A null or empty URL skips straight to the general rule.
		    if ((url != null) && (!url.equals(""))) {
		        
		        Uri uri = Uri.parse(url);
		        String scheme = null;
		        
		        if (uri != null) {
		            scheme = uri.getScheme();
		        }
		        
		        // If IntentHelper claims a URL but fails to handle it, the scheme checks below
		        // still run.
		        if (IntentHelper.canHandleUrl(url)) {
			    	if (IntentHelper.handleUrl(Html49898.this, url)) {
			    		return true;
			    	}
		        }

		        if (scheme != null) {
		        	
		        	// ACTION_DIAL opens the dialer with the number filled in and does not place
		        	// the call. If starting it fails, a toast is shown and the URL is still
		        	// consumed.
		        	if (scheme.equals("tel")) {
		        		try {
		        			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			    	    	startActivity(callIntent);
							lastUrl = url;
		        			return true;
		        		}
		        		catch(Exception e) {
		        			Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
		        			return true;
		        		}
		        	}
		        	else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
		        		try {
		        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                	startActivity(intent);
			                lastUrl = url;
		        			return true;
		        		}
		        		catch(Exception e) {
		        			viewer.loadUrl(url);
		                	lastUrl = url;
		        			return true;
		        		}
		        	}
		        	else if (scheme.equals("vnd.youtube")) {
		        		try {
		        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    	    	startActivity(intent);
							lastUrl = url;
		        			return true;
		        		}
		        		catch(Exception e) {
		        			viewer.loadUrl(url);
		                	lastUrl = url;
		        			return true;
		        		}
		        	}
		        }
		        
		    }
			// Asset URLs stay in the WebView, and all other URLs go to IntentHelper.openUrl. Any
			// failure falls back to loading in place, and every path here returns true.
			if (openExternally) {
				try {
					if (URLUtil.isAssetUrl(url)) {
						viewer.loadUrl(url);
			        	lastUrl = url;
						return true;
					}
					else {
		                try {
		                	IntentHelper.openUrl(viewer.getContext(), url);
			                lastUrl = url;
		                	return true;
		                } catch (ActivityNotFoundException ex) {
		                	viewer.loadUrl(url);
		                	lastUrl = url;
		                	return true;
		                }
					}
				}
				catch (Exception ex) {
					viewer.loadUrl(url);
					lastUrl = url;
					return true;
				}
        	}
        	else if (!url.equals("file:///android_asset/webkit/")) {
                if (!url.equals("about:blank")) {
                    viewer.loadUrl(url);
                    lastUrl = url;
                } else {
                    viewer.loadUrl(lastUrl);
                }
                
                return true;
        	}
            else {
            	return false;
            }
        }

    	@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// show progress indicator
        	pageLoading = true;
        	// The spinner appears only if the menu already exists; otherwise onCreateOptionsMenu
        	// shows it based on pageLoading.
        	showRefreshSpinner();
		}
    	
		@Override
		public void onPageFinished(WebView view, String url) {

			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Writes cookies to storage at the end of each page load.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
    	}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	}

	private final class HtmlChromeClient extends WebChromeClient {
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants double the size the page asks for, so an estimate of 5 MB raises the quota to
	        // 10 MB.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // Check if application allows geolocation
            if (geolocationEnabled) {
                // If the permission is already granted, the prompt is allowed at once without
                // storing anything.
                if (ContextCompat.checkSelfPermission(Html49898.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Show rationale and request permission.
                    geoCallback = callback;
                    // The prompt is stored so the dialog or onRequestPermissionsResult can answer
                    // it later.
                    geoOrigin = origin;

                    // When Android recommends explaining the request, a dialog is shown: OK
                    // requests the permission, and Cancel or dismissing the dialog denies the
                    // prompt immediately.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49898.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        // Display a dialog with the given message.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result arrives in onRequestPermissionsResult under
                                        // PERMISSIONS_GEOLOCATION.
                                        ActivityCompat.requestPermissions(Html49898.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSIONS_GEOLOCATION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User declined. Deny the geolocation request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        // Covers dismissal with the back key or a tap outside the dialog, which
                        // triggers neither button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        // Built with the activity as context so the dialog uses the activity's
                        // theme.
                        new AlertDialog.Builder(Html49898.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // Request the permission. The result will be received in onRequestPermissionsResult().
                        ActivityCompat.requestPermissions(Html49898.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSIONS_GEOLOCATION);
                    }
                } else {
                    // Allow the request to the server.
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                // Deny the geolocation request.
                callback.invoke(origin, false, false);
            }
        }
	}

}
