/*
 * Shows one web page in a WebView inside a MivorioActivity subclass, and sends each link tap to
 * one of three places: the view itself, another app by intent, or an outside browser. onCreate
 * configures the view and attaches two clients. The chrome client answers storage-quota and
 * geolocation prompts; the page client intercepts navigation, load errors and load progress. The
 * first page is a bundled asset named in the intent, else the saved state, else a string-resource
 * URL. Load state written by the page client (currentUrl, pageLoading) drives the refresh menu
 * item and the retry dialog, and the resumed flag kept by onPause and onResume gates that dialog.
 */
package com.mivorio.dev278432.app416902;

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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook43970 extends MivorioActivity {
	WebView webView;
	/**
	 * -1 marks the id as not yet fetched; onCreate asks AppLabels for it only while it still holds
	 * -1.
	 */
	int appId = -1;
	/**
	 * URL of the last page whose load began, except about:blank. Refresh and retry reload it, and
	 * it decides whether a load error concerns the main page.
	 */
	private String currentUrl;
  	/**
  	 * True between onResume and onPause; the connection-error dialog is shown only while it is
  	 * true.
  	 */
  	private boolean resumed;
	private int pendingIndex = -1;
	/**
	 * When true, handleUrl hands URLs that need not stay in the view to outside apps, and sms
	 * links take that path instead of launchIntent. Nothing in this class assigns it, so it stays
	 * false.
	 */
	private boolean openExternally = false;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private boolean pageLoading = false;
	MenuItem refreshItem;
	/**
	 * While false, every page request for location is denied at once and onCreate never turns
	 * geolocation on in the settings.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Pending geolocation answer, held from the permission request until the result arrives; null
	 * means no prompt is waiting.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	final class ChromeWebClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, so a page estimating 5 MB gets a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// The page gets an immediate yes only if both fine and coarse location are already
				// granted; the final false asks the WebView not to remember the decision.
				if (ContextCompat.checkSelfPermission(Facebook43970.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Facebook43970.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// We already have permission.
					callback.invoke(origin, true, false);
				} else {
					// Stored so the dialog listeners and onRequestPermissionsResult can answer
					// later. A second prompt before the first is answered overwrites both fields.
					locationCallback = callback;
					locationOrigin = origin;
					// An explanation dialog comes first if the system says a rationale is due for
					// either permission; otherwise the request goes out directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook43970.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
							ActivityCompat.shouldShowRequestPermissionRationale(Facebook43970.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	switch (which) {
			                		case DialogInterface.BUTTON_POSITIVE:
						                ActivityCompat.requestPermissions(Facebook43970.this, locationPermissions, 1);
			                			break;
			                		case DialogInterface.BUTTON_NEGATIVE:
						                // Refusing the explanation denies the page without asking
						                // the system.
						                locationCallback.invoke(locationOrigin, false, false);
						                break;
			                	}
			                }
			            };
			            // Dismissing the dialog without a button also counts as a denial, so the
			            // page is not left waiting for an answer.
			            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			                public void onCancel(DialogInterface dialog) {
				                locationCallback.invoke(locationOrigin, false, false);
			                }
			            };
			            new AlertDialog.Builder(Facebook43970.this)
			                .setMessage(message)
			                .setPositiveButton(android.R.string.ok, listener)
			                .setNegativeButton(android.R.string.cancel, listener)
			                .setOnCancelListener(cancelListener)
			                .create()
			                .show();
					} else {
						// Request the permission
		                ActivityCompat.requestPermissions(Facebook43970.this, locationPermissions, 1);
	            	}
				}
			} else {
				// Geolocation is switched off here, so the page is denied without any prompt.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	final class PageWebViewClient extends WebViewClient {
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Passes every request to the default handling; nothing is intercepted.
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based form used from API 24 goes through the same handleUrl as the
			// string form below.
			return handleUrl(view, request.getUrl());
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Non-empty URLs go through handleUrl. A null or empty URL falls through and is
			// consumed by returning true, so the WebView does not load it.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}

			// Save the URL for use later.
			lastUrl = url;
			return true;
		}

		/**
		 * Errors for subresources or other URLs are ignored; only a failure of currentUrl triggers
		 * the blank page and the dialog.
		 */
		private void showConnectionError(WebView view, String failingUrl) {
			// If the error occurred when loading anything other than the
			// current page URL, assume it was a minor issue that we should
			// ignore. The user can deal with it if they want.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// A blank page replaces the browser's error page. onPageStarted does not record
				// about:blank, so currentUrl still holds the failing URL for Retry.
				view.loadUrl("about:blank");

				// Display an error dialog only while the activity is resumed.
				if (resumed && !isFinishing()) {
					// Final copy so the Retry listener can reach the view.
					final WebView view1 = view;

					AlertDialog.Builder builder = new AlertDialog.Builder(Facebook43970.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view1.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
		
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// Returning true reports the render crash as handled. The view is destroyed and the
			// field nulled, so later null checks in this class skip their work.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// The request form can report failures of any resource; showConnectionError filters
			// them against currentUrl.
			showConnectionError(view, request.getUrl().toString());
		}
		
		/**************************************************/
		// Process the URL, and return true if handled.
		/**************************************************/
		private boolean handleUrl(WebView view, Uri uri) {
			// getScheme returns the scheme as written, so the comparisons below are
			// case-sensitive.
			String lowerScheme = uri.getScheme();
			String originalUrl = uri.toString();

			// App URIs are checked before any scheme; if opening fails a toast names the URL, and
			// the tap is consumed either way.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openInApp(Facebook43970.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
	        /**************************************************/
	        // Ensure that 'tel:' and 'mailto:' links are opened directly.
	        /**************************************************/
			if ("tel".equals(lowerScheme)) {
				// tel links use ACTION_DIAL, which opens the dialer with the number instead of
				// placing the call.
				startIntent(Intent.ACTION_DIAL, SchemeConverter.convert(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && ("sms".equals(lowerScheme) || "smsto".equals(lowerScheme))) {
				// sms and smsto go to launchIntent only when openExternally is false; otherwise
				// they reach the external branch below.
				launchIntent(SchemeConverter.convert(uri, 5432), lowerScheme);
				return true;
			}
			else if ("mailto".equals(lowerScheme)) {
				startIntent(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(lowerScheme)) {
				startIntent(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(lowerScheme)) {
				startIntent(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(lowerScheme)) {
				startIntent(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Open the URL in an external browser.
			if (openExternally) {
				Uri convertedUri = null;
				String convertedUrl = null;
				try {
	    			// URLs meant for the view return false so the WebView loads them itself, even
	    			// in external mode.
	    			if (UriUtils.shouldLoadInWebView(uri)) {
	    				lastUrl = originalUrl;
			    		return false;
	    			}

	    			convertedUri = SchemeConverter.convert(uri);
	    			convertedUrl = convertedUri.toString();
	    			
		    		try {
		    			IntentHelper.openUrl(view.getContext(), convertedUrl);
		    		} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

		    		lastUrl = convertedUrl;
		        	return true;
		        } catch (Exception e) {
		        	if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
		        	}
		        	else if (convertedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = convertedUrl;
						return true;
		        	}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = originalUrl;
					return true;
	            }
			}
	        else if ("file:///android_asset/webkit/".equals(originalUrl)) {
	        	return false;
	        }
	        else if ("about:blank".equalsIgnoreCase(originalUrl)) {
				// A navigation to about:blank replays the last handled URL. If its scheme is one
				// handled above, handleUrl runs on it again; otherwise the view loads it.
				// Returning true keeps the blank page from loading.
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleUri = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
						handleUri = true;
				}
				if (handleUri)
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);
	        	return true;
	        }

			// An ordinary URL is recorded and returned as unhandled, so the WebView loads it.
			lastUrl = originalUrl;
			return false;
		}
		
		private boolean startIntent(String action, Uri uri, int errorMessageRes) {
			// lastUrl is recorded before the launch, so the about:blank replay can find it even if
			// no app opens it. A message id of 0 skips the toast.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e) {
				// There was no app on the device to open one of them.
				if (errorMessageRes != 0)
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		private boolean launchIntent(Uri uri, String scheme) {
			// IntentHelper builds the intent from the URI and its scheme; any launch failure shows
			// the generic no-app toast and returns false.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch (Exception e) {
				// There was no app on the device to open one of them.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		// lastUrl is used to store the last
		// URL handled by shouldOverrideUrlLoading.
		String lastUrl = "";

		public void onLoadResource(WebView view, String url) {
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out, so a shown error page never replaces the URL that Retry and
			// Refresh reload.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			// The loading flag lets onCreateOptionsMenu restart the animation if the menu is built
			// after the load began.
			startRefreshAnimation();
		}
		
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies to storage at the end of each page load.
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank"))
				view.clearHistory();
		}
	}

	/**
	 * Shared by all instances; isParentReachable checks reachability through it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
	 * failures are swallowed, and nothing happens when the view is null.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// no such a method we ignore it
			} catch (IllegalAccessException e) {
				// illegal access exception we ignore it
			} catch (InvocationTargetException e) {
				// invocation target exception? we ignore it
			}				
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (appId == -1)
			appId = AppLabels.getAppId(this);

        setToolbarTitle(R.string.Facebook43970_activity_title);

		// The sync manager must exist before the getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under /data/data.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		
		webView.getSettings().setDomStorageEnabled(true);
		
		// Handle cookies.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// From API 21, mixed content uses compatibility mode and third-party cookies are accepted
		// for this view.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			// Plugin support is switched on for every SDK above 7.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
        // A download is offered to an app that views its URL with the given MIME type; if none
        // exists, the URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
			                             String contentDisposition, String mimetype,
			                             long contentLength) {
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
	        // The navigation page will be in the intent.
	        navigationPage = intent.getStringExtra("com.mivorio.dev278432.app416902.NAVIGATION_PAGE");
        }
		if (navigationPage != null && !navigationPage.equals("")) {
			// The literal and the number join into one prefix with no separator, so the extra must
			// supply the slash; an extra of /page.html is appended right after the digits.
			String url = "file:///android_asset/" + "Facebook" + 43970 + navigationPage;
			webView.loadUrl(url);
		}
		else {
			// A saved state is restored only when the intent names no page; a fresh start loads
			// the URL from the string resource.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Facebook43970_webview_content));
		}

        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The same ad load is repeated in onDelayedAdLoad.
		AdManager.loadAd(this, ad, AdConfig.AdPosition.NONE, false);
	}

	/* Called to save the state of the activity.
	 * Saves the state of the WebView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Saves history and page state so onCreate can restore them when no navigation page is
        // given.
        if (webView != null)
			webView.saveState(outState);
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the view's history first and reaches the activity only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The view is paused through reflection, and resumed drops to false so error dialogs are
		// suppressed in the background.
		invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only a result for code 1 with a waiting prompt is handled here; anything else goes to
		// the superclass.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
	        boolean allGranted = false;
	        // An empty result array, as from an interrupted request, leaves allGranted false; any
	        // single denial also denies.
	        if (grantResults.length > 0) {
		        // Handled the permission we requested.
		        allGranted = true;
		        for (int grantResult : grantResults) {
		        	if (grantResult != PackageManager.PERMISSION_GRANTED) {
		            	allGranted = false;
		            	break;
		        	}
		        }
	        }
	        locationCallback.invoke(locationOrigin, allGranted, false);
	        // Cleared so a later code-1 result with no waiting prompt goes to the superclass.
	        locationCallback = null;
	        locationOrigin = null;
	    } else {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		// The mirror of onPause: the view and cookie sync resume, and error dialogs may show
		// again.
		invokeWebViewMethod("onResume");

    	CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * Expands the refresh item's action view; a null item means the menu is not built yet.
	 */
	protected final void startRefreshAnimation() {
        // Start the animation on the action button, if it exists.
        if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook43970_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected boolean isParentReachable() {
        // Delegates to the shared helper with the string material.
        return activityHelper.isReachable(this, "material");
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from an array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);			
	}

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad, AdConfig.AdPosition.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so page callbacks can expand and collapse it; if a load is already under way, the
        // animation starts now.
        refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
        	startRefreshAnimation();
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	/**************************************************/
	// This method is called when a menu button has been 
	// tapped in the ActionBar or the options menu.
	/**************************************************/
	public boolean onOptionsItemSelected(MenuItem item) {
		// Get the menu item ID.
		int nID = item.getItemId();
        switch (nID) {
			case R.id.refresh: {
        		if (webView != null) {
        			// Loading currentUrl instead of calling reload means that after an error, when
        			// the blank page is showing, refresh requests the failing page again instead
        			// of the blank one.
        			if (currentUrl != null)
        				webView.loadUrl(currentUrl);
        			else
        				webView.reload();
        		}
        		return true;
			}
        }

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
