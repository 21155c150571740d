/*
 * Shows bundled HTML pages in a WebView and decides where each tapped link opens: in another app
 * or in the same view. It also asks for the location permission before a page may use HTML5
 * geolocation. onCreate sets up a WebClient for navigation and load progress, a ChromeClient for
 * storage quota and geolocation prompts, and a download listener. It then loads a page given by an
 * intent extra, the saved WebView state, or a start page from resources, in that order of
 * precedence. The loading flag and refreshItem link the page callbacks to the options menu, so the
 * refresh item shows a spinner while a page loads. A pending geolocation callback and its origin
 * are kept in fields until onRequestPermissionsResult answers them.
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

@SuppressWarnings("deprecation")
public class Html49907 extends AndromoActivity {

    /**
     * The value -1 marks the colour as not yet read; onCreate fills it from ThemeHelper once per
     * instance.
     */
    int customWindowColor = -1;

    /**
     * Read in shouldOverrideUrlLoading: when true, links that are not asset URLs go to other apps;
     * when false, they load in this WebView.
     */
    private boolean openExternally = false;
	
	/**
	 * Static, so every instance shares one checker; isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int index = -1;

    // UI Elements
    MenuItem refreshItem;
    WebView webView;
    /**
     * Set true by onPageStarted and false by onPageFinished. onCreateOptionsMenu reads it so a
     * menu created during a load still shows progress.
     */
    private boolean loading = false;
	
	// Enables support of the HTML5 Geolocation API
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's geolocation request while the runtime permission is being asked for;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. If the method is
	 * missing or fails, nothing happens, and with no webView the call is skipped.
	 */
	private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. It does nothing until the menu
     * has been created, and onPageFinished restores the item by setting the action view to null.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * Remembers the last URL this client routed; it is reloaded when a navigation to
         * about:blank is intercepted.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) { }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;

            showRefreshProgress();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means this method dealt with the URL itself, either by starting
			// another app or by calling view.loadUrl; false lets the WebView load it normally.
			boolean ret = false;

            // Check if an intent can handle this
			if ((url != null) && (!url.equals(""))) {
				String scheme = null;

				Uri uri = Uri.parse(url);

				if (uri != null) {
					scheme = uri.getScheme();
				}

                // Check if the system knows how to handle this intent
                if (IntentHelper.canHandleUrl(url)) {
                    final boolean couldHandleIntent = IntentHelper.handleUrl(Html49907.this, url);

                    if (couldHandleIntent) {
                        return true;
                    }
                }
				
				if (scheme != null) {
                    // ACTION_DIAL only fills in the number in the dialer. If no dialer exists, a
                    // toast is shown and true is still returned, so the WebView never tries to
                    // load the tel: URL.
                    if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							
							startActivity(intent);
							
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							
							startActivity(intent);
							
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							// Could not open mail client
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							
							startActivity(intent);
							
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							// Could not open Youtube
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

            // Asset URLs always stay in the view. Any other URL goes to an external app, and if no
            // app takes it, or anything else throws, it loads here.
            if (openExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
						try {
                            IntentHelper.openUrl(view.getContext(), url);
							lastUrl = url;
							ret = true;
						} catch (ActivityNotFoundException ex) {
							// No app to open the URL, load it here instead
							view.loadUrl(url);
							lastUrl = url;
							ret = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						ret = true;
					}
				} catch (Exception ex) {
					view.loadUrl(url);
					lastUrl = url;
					ret = true;
				}
            } else {
                if (url.equals("file:///android_asset/webkit/")) {
                    ret = false;
                } else if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                    ret = true;
                } else {
                    view.loadUrl(lastUrl);
                    ret = true;
                }
            }
			
			return ret;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, an estimate of 5 MB raises
            // the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, or with the permission already held, the page gets an
            // immediate answer. The retain flag is false, so the WebView does not remember the
            // decision.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html49907.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // The rationale dialog is shown only when the platform advises it; OK asks for
                    // the permission, and Cancel or dismissing the dialog denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html49907.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case handled in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html49907.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        final android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(Html49907.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
                        dlg.show();
                    } else {
                        ActivityCompat.requestPermissions(Html49907.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (customWindowColor == -1) {
            customWindowColor = ThemeHelper.getWindowColor(this);
        }

        setToolbarTitle(R.string.Html49907_activity_title);

        // Must run before any CookieSyncManager.getInstance call in the page callbacks, onResume
        // and onPause.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts WebView databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // Plugin state is set only above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays available.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download's URL and MIME type to a viewer app; if none exists, the URL is
        // opened through IntentHelper without a type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
				}
            }
        });
		
		String navigationPage = "";

        final Intent callerIntent = getIntent();

        if (callerIntent != null) {
			navigationPage = callerIntent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
		}
		
		if ((navigationPage != null) && !navigationPage.equals("")) {
			String page = "file:///android_asset/Html49907" + navigationPage;

			webView.loadUrl(page);
		} else {
			if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html49907_webview_content));
            }
        }

        // Fills the content ad area with ads for the CONTENT slot.
        final LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adHolder, AdConfig.CONTENT);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        // onPageStarted may have fired before the menu existed, so the spinner is applied here
        // when a load is already running.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the WebView after the activity's own teardown.
		webView.destroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when there is none does the
        // activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Refresh reloads the current page; any other item goes to the superclass.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.refresh:
			{
				if (webView != null) {
					webView.reload();
				}
				
				handled = true;
				
				break;
			}
				
			default:
			{
				handled = super.onOptionsItemSelected(item);
				
				break;
			}
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
        super.onPause();

        // Passes the pause to the WebView, then stops cookie syncing until onResume starts it
        // again.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((geolocationCallback != null) && (geolocationOrigin != null)) {
                    boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    geolocationCallback.invoke(geolocationOrigin, granted, false);
                    geolocationCallback = null;
                    geolocationOrigin = null;

                    break;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView by name, then restarts the cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward state so onCreate can restore it when no navigation
        // extra is given.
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
        // The layout must contain the webView1 view and the contentAdLayout holder that onCreate
        // looks up.
        setContentView(R.layout.webview_main);
    }
}
