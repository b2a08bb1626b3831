/*
 * Hosts one WebView screen with a toolbar, an options menu and a content ad, and loads an asset
 * page named by an Intent extra, a saved WebView state or a default URL from resources. The inner
 * WebViewClient sends each navigation through handleUrl, which passes app URIs and the tel, sms,
 * mailto, geo, market and vnd.youtube schemes to other activities and lets the WebView load the
 * rest. A main-page load error swaps in a blank page and offers a retry dialog. The inner
 * WebChromeClient answers geolocation prompts, keeping the callback in fields until
 * onRequestPermissionsResult brings the runtime permission outcome. Lifecycle callbacks keep the
 * resumed flag, cookie syncing and the WebView's own pause and resume in step.
 */
package com.mivorio.dev278432.app416902;

import android.Manifest.permission;
import android.annotation.SuppressLint;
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

public class Facebook43969 extends MivorioActivity {

	/**
	 * Assigned in onCreate and set to null once the render process is gone, so later users check
	 * it for null first.
	 */
	WebView webView;
	/**
	 * Last non-blank URL whose load started; refresh and retry reload it, and error handling
	 * compares failing URLs against it.
	 */
	private String currentUrl;
	MenuItem refreshItem;
	/**
	 * True only between onResume and onPause; the no-connection dialog is shown only while it
	 * holds.
	 */
	private boolean resumed;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
	 * can still show the loading state.
	 */
	private boolean pageLoading = false;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it; a
	 * missing, inaccessible or throwing method is ignored, and a null webView makes this a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		try {
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
			// Ignore if the WebView does not support this method
		} catch (IllegalAccessException e) {
			// Ignore if the WebView does not support this method
		} catch (InvocationTargetException e) {
			// Ignore if the WebView does not support this method
		}
	}

	/**
	 * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
	 * it again. Before the menu exists this does nothing.
	 */
	protected final void updateRefreshMenuItem() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook43969_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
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
		return parentHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means the placement has not been fetched yet; onCreate fills it in once.
	 */
	int adPlacement = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int unusedRequestCode = -1;
	/**
	 * Together with pendingGeoOrigin, holds a geolocation prompt while a runtime permission
	 * request is in flight; both are cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	final class AppWebViewClient extends WebViewClient {
		/**
		 * URL most recently loaded or handed to another app; the about:blank recovery in handleUrl
		 * replays it.
		 */
		String lastLoadedUrl = "";

		/**
		 * Builds the intent through IntentHelper for this URI and scheme; returns true if the
		 * activity started, otherwise shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Starts a plain action-plus-URI intent; on any exception it shows failedMessageId as a
		 * toast, and a value of 0 means fail silently.
		 */
		private boolean launchIntentWithFallback(
				String action,
				Uri schemeUri,
				int failedMessageId) {

			lastLoadedUrl = schemeUri.toString();

			try {
				Intent intent = new Intent(action, schemeUri);
				startActivity(intent);

				return true;
			} catch (Exception e) {
				if (failedMessageId != 0) {
					Toast.makeText(getApplicationContext(), failedMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * A new page is loading; show the loading state on the refresh item
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that the blank page loaded after an error does not
			// overwrite the URL that retry and refresh need.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			updateRefreshMenuItem();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		private void showNoConnectionDialog(WebView view, String failingUrl) {
			// Only a failure of the current main URL counts; a failing subresource such as an
			// image has a different URL and produces no dialog. The blank page loaded next leaves
			// currentUrl unchanged, as onPageStarted ignores about:blank.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The blank page is loaded either way, but the dialog is shown only while the
				// activity is in the foreground and not closing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook43969.this);
					// don't set icon
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");

					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (currentUrl != null) {
								// currentUrl still holds the failed page here, so Retry reloads
								// it.
								view.loadUrl(currentUrl);
							}
						}
					});

					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showNoConnectionDialog(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();

			// The newer overload carries a request, so its URL is turned into a string to match
			// currentUrl.
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = super.shouldInterceptRequest(view, url);

			return response;
		}

		/**
		 * Returns true when the navigation is consumed (handed off or suppressed) and false to let
		 * the WebView load it. The checks run in order: app URIs, tel, sms and smsto (only when
		 * openExternalLinksInApp is false), mailto, geo, market and vnd.youtube, then the
		 * openExternalLinksInApp branch. Each handed-off scheme returns true whether or not an
		 * activity was found.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openInApp(Facebook43969.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Phone links are normalized and converted, then opened with the dial action; if
				// no dialer starts, the dialer toast is shown.
				launchIntentWithFallback(Intent.ACTION_DIAL, SchemeConverter.convert(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// When openExternalLinksInApp is true, sms and smsto skip this and fall through to the
			// branch below.
			if (!openExternalLinksInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(SchemeConverter.convert(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, SchemeConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With the flag set, URIs that UriUtils marks for the WebView load normally, and every
			// other URI is converted and opened outside.
			if (openExternalLinksInApp) {
				Uri intentUri = null;
				String intentUrl = null;

				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastLoadedUrl = url;
						return false;
					}

					intentUri = SchemeConverter.convert(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastLoadedUrl = intentUrl;

					return true;

				} catch (Exception e) {
					// Any exception picks the toast text from the most specific URI at hand: the
					// original if it belonged in the WebView, the converted one if conversion
					// succeeded, otherwise the original. Every path returns true, so the WebView
					// loads nothing.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
						lastLoadedUrl = url;
						return true;
					}

					if (intentUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.getDisplayUrl(intentUri)),
								Toast.LENGTH_SHORT).show();
						lastLoadedUrl = intentUrl;
						return true;
					}

					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
					return true;
				}
			} else {
				// Let the WebView load its internal asset page
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}

				// Attempt to recover from WebView internal loads
				if ("about:blank".equalsIgnoreCase(url)) {
					// Reparses the last handled URL. If its scheme is in the listed set, it is
					// dispatched through handleUrl again so it is handed off once more; otherwise
					// it is reloaded in the WebView. Both paths return true, so the blank page
					// itself is not loaded.
					uri = Uri.parse(lastLoadedUrl);
					boolean foundScheme = false;
					if (uri != null) {
						scheme = uri.getScheme();
						foundScheme = "mivorio".equals(scheme)
								|| "tel".equals(scheme)
								|| "mailto".equals(scheme)
								|| "geo".equals(scheme)
								|| "market".equals(scheme)
								|| "vnd.youtube".equals(scheme)
								|| "sms".equals(scheme)
								|| "smsto".equals(scheme);
					}
					if (foundScheme) {
						handleUrl(view, uri);
					} else {
						view.loadUrl(lastLoadedUrl);
					}
					return true;
				}

				// Allow the app to open all other links inside this WebView
				lastLoadedUrl = url;
				return false;
			}
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is suppressed, and lastLoadedUrl takes that value as given.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Page has finished loading
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;

			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies set during this load to storage, using the instance created in
			// onCreate.
			CookieSyncManager.getInstance().sync();

			// Clearing history after the blank error page means canGoBack is false there, so the
			// back key leaves the activity instead of stepping through that page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

        @TargetApi(26)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView whose renderer has died cannot be used again, so it is destroyed and
            // dropped; returning true reports the crash as handled, and later callers see the
            // null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
	}

	final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off the origin is denied. With both location permissions granted it
			// is allowed, and the false third argument means the choice is not retained. Otherwise
			// the callback is parked and the permissions are requested with code 1, after a
			// rationale dialog when the system asks for one.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Facebook43969.this, permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Facebook43969.this, permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook43969.this, permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook43969.this, permission.ACCESS_COARSE_LOCATION)) {
						// Need to explain to the user why we are requesting permission
						String msg = getString(R.string.location_permission_request);

						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Facebook43969.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Don't turn on geolocation for this page load
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};

						new AlertDialog.Builder(Facebook43969.this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Don't turn on geolocation for this page load
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						})
						.create()
						.show();
					} else {
						ActivityCompat.requestPermissions(Facebook43969.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Both permissions are requested together, and onRequestPermissionsResult needs every one
	 * granted.
	 */
	private static String[] locationPermissions = new String[] {
		permission.ACCESS_FINE_LOCATION,
		permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * These flags are fixed here; the geolocation setting in onCreate takes effect only when
	 * geolocationEnabled is true.
	 */
	private boolean openExternalLinksInApp = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (adPlacement == -1) {
			adPlacement = AppLabels.getAdPlacement(this);
		}
		setToolbarTitle(R.string.Facebook43969_activity_title);

		// Must run before the getInstance calls in onResume, onPause and onPageFinished, which
		// depend on the instance existing.
		CookieSyncManager.createInstance(this);

		webView = (WebView) this.findViewById(R.id.webView1);

		// Both clients are installed before any loadUrl below, so the first load already reports
		// through them.
		webView.setWebChromeClient(new AppWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// We may override the loading of URLs in this WebView
		webView.setWebViewClient(new AppWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Write data to the database for local storage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		// HTML5 local storage
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// Mixed-content mode and third-party cookie settings need API level 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView
					.getSettings()
					.setMixedContentMode(
							WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
		// together; on-screen zoom controls stay hidden, leaving pinch zoom only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any activity that views the URL with its MIME type; if none exists, the
		// URL is handed to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageUrl = "";

		// Use the incoming Intent to select a bundled asset page
		Intent intent = getIntent();

		if (intent != null)
			pageUrl = intent.getStringExtra("com.mivorio.dev278432.app416902.NAVIGATION_PAGE");

		// Priority is the Intent extra, then saved state, then the default URL from resources. The
		// extra is appended to the asset folder path with no separator added, so a value such as
		// "/page.html" gives that file inside the folder.
		if (pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Facebook43969" + pageUrl;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) { // Restore the state of the WebView, if available
			webView.restoreState(savedInstanceState);
		} else {
			pageUrl = getString(R.string.Facebook43969_webview_content);
			webView.loadUrl(pageUrl);
		}

		AdManager.displayContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdBorder.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// If loading began before the menu existed, the earlier updateRefreshMenuItem call found
		// no item, so the loading state is applied now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			updateRefreshMenuItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.displayContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdBorder.NONE, false);
	}

	@Override

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history and only leaves the screen when there is nothing
		// left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * User has selected an option from the options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh: {
			// Loading currentUrl rather than reloading returns to the last real page even when the
			// blank error page is showing; reload is used only when no page has started yet.
			if (webView != null)
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView, stops cookie syncing and clears resumed so no error dialog opens
		// while the activity is hidden.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a parked prompt is handled here. An empty grantResults array counts as
		// denied, and clearing the fields afterwards means the prompt is answered just once.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean permissionsGranted = grantResults.length > 0;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					permissionsGranted = false;
					break;
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved WebView state is restored in onCreate when no page extra is supplied; nothing
		// is saved once the WebView has been dropped.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
