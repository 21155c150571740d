/*
 * Displays bundled HTML pages in a WebView inside an activity with a toolbar, a refresh menu item
 * and a content ad slot. onCreate sets up the WebView with a chrome client for storage quota and
 * geolocation prompts, a page client that routes links, and a download listener, then picks the
 * start page from a navigation extra, saved state or a string resource. The page client sets
 * pageLoading on page start and finish, and together with refreshItem this drives the menu's
 * progress indicator. Geolocation prompts that need the runtime location permission are held in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers them under
 * request code 1.
 */
package com.symetra.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Html49893 extends AndromoActivity
{
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	WebView webView = null;
	MenuItem refreshItem;

	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it from ThemeHelper only while
	 * it still holds -1.
	 */
	int themeId = -1;

	private int pendingIndex = -1;
	/**
	 * When true, links that no earlier rule handles leave the app unless they are asset URLs; when
	 * false they load inside the WebView.
	 */
	private boolean openExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's geolocation callback while a permission request is outstanding, so the
	 * dialog handlers or onRequestPermissionsResult can answer it later.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private class ChromeClient extends WebChromeClient
	{
		/**
		 * Ignores the current and total usage and grants twice the page's estimate, so an estimate
		 * of 5,000,000 bytes gives a quota of 10,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Allow double the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback)
		{
			// There are three outcomes: the feature is off, so deny; the permission is already
			// held, so allow; otherwise defer the answer until the user responds. The final false
			// argument means the decision is not retained for the origin.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html49893.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Stored before any request starts because the answer arrives asynchronously,
					// through the dialog below or through onRequestPermissionsResult.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When the system says a rationale should be shown, an explanation dialog is
					// shown first and the system request is made only after OK.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html49893.this, Manifest.permission.ACCESS_FINE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int answer)
							{
								switch (answer)
								{
									// Cancel denies at once. OK issues the system request with
									// code 1, which onRequestPermissionsResult matches.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html49893.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
										break;
								}
							}
						};

						// Dismissing the dialog without pressing a button also counts as denial,
						// so the page is not left waiting for an answer.
						final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html49893.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
						builder.create().show();
					}
					else
						ActivityCompat.requestPermissions(Html49893.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
				}
				else
					callback.invoke(origin, true, false);
			}
			else
				callback.invoke(origin, false, false);
		}
	}

	private final class PageClient extends WebViewClient
	{
		/**
		 * The last URL this client loaded or handed to another app; used in place of about:blank
		 * requests.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading flag and swaps the spinner back to the plain refresh button, then
			// flushes cookies to storage.
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			// Does nothing if the menu does not exist yet; onCreateOptionsMenu re-applies the
			// spinner from pageLoading.
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true tells the WebView the app dealt with the URL; returning false lets
			// the WebView load it itself.
			boolean processed = false;

			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();

				// IntentHelper gets the first chance, and handleUrl runs only when canHandleUrl
				// accepts the URL; the scheme checks below apply only when that fails.
				if (IntentHelper.canHandleUrl(url) && IntentHelper.handleUrl(Html49893.this, url))
				{
					processed = true;
				}
				else if (scheme != null)
				{
					if (scheme.equals("tel"))
					{
						try
						{
							final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							processed = true;
							lastUrl = url;
						}
						catch (Exception e)
						{
							// The URL is still marked processed so the WebView does not try to
							// render the tel: link itself.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							processed = true;
						}
					}
					else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							processed = true;
							lastUrl = url;
						}
						catch (Exception e)
						{
							// If no app opens mailto, geo or market links, the WebView is asked to
							// load the URL instead.
							view.loadUrl(url);
							processed = true;
							lastUrl = url;
						}
					}
					else if (scheme.equals("vnd.youtube"))
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							processed = true;
							lastUrl = url;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							processed = true;
							lastUrl = url;
						}
					}
				}
			}

			if (!processed)
			{
				if (openExternally)
				{
					try
					{
						// Bundled asset pages stay inside the WebView even in external mode; only
						// other URLs are passed to another app.
						boolean loadInternally = URLUtil.isAssetUrl(url);
						if (loadInternally)
						{
							view.loadUrl(url);
							processed = true;
							lastUrl = url;
						}
						else
						{
							try
							{
								IntentHelper.openUrl(view.getContext(), url);
								processed = true;
								lastUrl = url;
							}
							catch (ActivityNotFoundException e)
							{
								view.loadUrl(url);
								processed = true;
								lastUrl = url;
							}
						}
					}
					catch (Exception e)
					{
						view.loadUrl(url);
						processed = true;
						lastUrl = url;
					}
				}
				else
				{
					if (!url.equals("file:///android_asset/webkit/"))
					{
						if (!url.equals("about:blank"))
						{
							view.loadUrl(url);
							lastUrl = url;
						}
						else
							view.loadUrl(lastUrl);

						processed = true;
					}
				}
			}

			return processed;
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup or call failures
	 * are swallowed, so a missing method is a no-op, and nothing happens while webView is null.
	 */
	@SuppressWarnings("unchecked")
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The names of possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (themeId == -1)
			themeId = ThemeHelper.getThemeId(this);

		setToolbarTitle(R.string.Html49893_activity_title);

		// Create the Cookie store
		CookieSyncManager.createInstance(this);

		// The view comes from the layout set in setContentView; onDestroy, onKeyDown and
		// onSaveInstanceState use it without a null check.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so a package com.example gives
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// The zoomEnabled field sets all five zoom and viewport settings together; on-screen zoom
		// buttons stay hidden while pinch zoom follows the flag.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Add a download listener to open any links that look like downloads by using any
		// application that can open those kind of files.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(intent);
				}
				catch (android.content.ActivityNotFoundException ex)
				{
					// If no app accepts the URL with its MIME type, it falls back to opening the
					// bare URL through IntentHelper.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String url = "";
		final Intent intent = getIntent();
		if (intent != null)
		{
			url = intent.getStringExtra("com.symetra.tk.NAVIGATION_PAGE");
		}

		// Priority: a non-empty navigation extra, then saved WebView state, then the default page
		// from the string resource.
		if (url != null && !url.equals(""))
		{
			final String localAsset = "file:///android_asset/Html49893" + url;
			webView.loadUrl(localAsset);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html49893_webview_content));

		AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so the page client can swap its action view; if a page started loading before the
		// menu existed, the spinner is applied now.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The WebView is destroyed after the activity teardown; it must not be used after this.
		webView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		// The back key first steps back through WebView history; only when no history is left does
		// the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			processed = true;
		}
		else
			processed = super.onKeyDown(keyCode, event);

		return processed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				// The item counts as handled even when webView is null and nothing reloads.
				processed = true;
				break;

			default:
				processed = super.onOptionsItemSelected(item);
				break;
		}

		return processed;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The WebView is paused by reflection, and cookie syncing stops until onResume restarts
		// it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// Code 1 is consumed only when a geolocation answer is pending; otherwise control
				// falls through to the parent. An empty grantResults, as from an interrupted
				// request, counts as denied, and clearing both fields keeps a later result from
				// answering the same callback twice.
				if (pendingGeoCallback != null && pendingGeoOrigin != null)
				{
					final boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// No pending request: let the parent handle it

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Mirrors onPause: the WebView resumes by reflection and cookie syncing restarts.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView state is written to outState beside the activity's own; onCreate restores it
		// when no navigation extra is supplied.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Supplies the WebView layout for this activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Replaces the refresh item with an indeterminate progress indicator.
	 */
	protected final void showLoadingIndicator()
	{
		// The spinner is removed in onPageFinished by setting a null action view on the same item.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
}
