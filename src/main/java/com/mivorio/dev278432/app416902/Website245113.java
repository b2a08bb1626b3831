/*
 * Shows web content in a WebView inside a toolbar activity and decides, link by link, whether a
 * page loads in place or goes to another app. onCreate configures the view and then loads one of
 * three things: a bundled asset page named by the launch intent, the saved state, or a configured
 * address. NavigationClient sends every navigation through handleUrlOverride and records addresses
 * in lastUrl and currentUrl. It also drives the refresh item's loading indicator through
 * pageLoading. ChromeEventClient answers storage quota and location prompts, parking the location
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult replies to
 * it.
 */
package com.mivorio.dev278432.app416902;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Website245113 extends MivorioActivity
{
    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * True between onResume and onPause; handleLoadError builds its dialog only while this is set.
     */
    private boolean resumed;
    WebView webView;
    /**
     * Address of the last page that started loading, never about:blank; read by the refresh item,
     * the error check and the Retry button.
     */
    private String currentUrl;
    MenuItem refreshItem;
    /**
     * Stays -1 until onCreate fills it from AppLabels, so a value set before onCreate is kept.
     */
    int themeId = -1;
    private int optionIndex = -1;
    /**
     * When true, sms and smsto links skip their own branch, and links no scheme branch claims are
     * converted and handed to other apps rather than loaded here.
     */
    private boolean useNativeUrlHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * indicator for a load that began before the menu existed.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to page location
     * prompts; while false every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for pinch zoom, zoom support, overview mode and wide viewport; the on-screen zoom
     * buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Location request waiting on the system dialog or the rationale dialog; set in
     * onGeolocationPermissionsShowPrompt, answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return Website245113.parentHelper.isReachable(this, "material");
    }
    
    // Calls a WebView lifecycle method by name, ignoring it where it is not available
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                // Looked up by name at run time, so a WebView without the method throws
                // NoSuchMethodException, which is swallowed together with access and invocation
                // failures. A null webView, as after onRenderProcessGone, makes this a no-op.
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {}
        }
    }
    
    // Tells whether a page address keeps to its folder, without any ".." step
    private static boolean isWithinAssetFolder(final String url) {
        // Uri splits the path at forward slashes, and each segment is split again at backslashes
        // so "a\..\b" is caught as well. Example: ".../Website245113/docs/page.html" passes, while
        // ".../Website245113/../x.html" yields a ".." segment and returns false.
        for (final String segment : Uri.parse(url).getPathSegments()) {
            for (final String part : segment.split("\\\\")) {
                if (part.equals("..")) {
                    return false;
                }
            }
        }
        // An address with no path segments, or none equal to "..", counts as staying inside the
        // folder.
        return true;
    }
    
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            // Expanding the refresh item's action view is how a load in progress is shown;
            // onPageFinished collapses it. Before onCreateOptionsMenu runs the item is null and
            // nothing happens.
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website245113_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = AppLabels.getThemeId(this);
        }
        this.setToolbarTitle(R.string.Website245113_activity_title);
        // Must run before any CookieSyncManager.getInstance call, which onResume, onPause and
        // onPageFinished all make.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeEventClient());
        // Location support in the WebView is switched on only with this flag, and the prompt
        // handler checks the same flag.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new NavigationClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Cookies are accepted from pages and from file: addresses, so bundled asset pages can set
        // them too.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // The mixed content and third-party cookie settings exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // A download goes to any app registered for its address and MIME type; if none is
                // found, the address is passed to IntentHelper.openUrl instead.
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website245113.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(Website245113.this.webView.getContext(), url);
                }
            }
        });
        // Starts empty so a missing intent falls through to saved state or the default page;
        // getStringExtra may still return null, which the check below handles.
        String stringExtra = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            stringExtra = intent.getStringExtra("com.mivorio.dev278432.app416902.NAVIGATION_PAGE");
        }
        if (stringExtra != null && !stringExtra.equals("") && isWithinAssetFolder("file:///android_asset/Website245113" + stringExtra)) {
            final String string = "file:///android_asset/Website245113" + stringExtra;
            this.webView.loadUrl(string);
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            // Fresh start with no usable launch page: the address comes from a string resource.
            this.webView.loadUrl(this.getString(R.string.Website245113_webview_content));
        }
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so NavigationClient can expand and collapse it as pages load.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu was built has already set pageLoading, so the
        // indicator is shown now.
        if (this.pageLoading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad request from the end of onCreate into the same layout when the base
        // activity signals a delayed load.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back steps back through WebView history first and leaves the activity only when no
        // history is left.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // After a render crash webView is null and the item does nothing. Reloading
                // currentUrl instead of calling reload() returns to the real page when the view is
                // showing the about:blank page left by handleLoadError.
                if (this.webView != null) {
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    }
                    else {
                        this.webView.reload();
                    }
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume restarts
        // it.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Location is granted only if at least one result came back and every result is
        // granted. An empty result counts as denied.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The origin is answered once and WebView is told not to remember the choice (third
            // argument false); clearing the pending fields lets a later prompt start fresh.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        }
        else {
            // Codes other than 1, or a result arriving with no pending location request, are left
            // to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the back-forward history into the bundle, so onCreate can restore it when no
        // launch page is given; skipped once a render crash has dropped the view.
        if (this.webView != null) {
            this.webView.saveState(bundle);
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
    
    /**
     * Answers the page's requests for more storage and for location access.
     */
    final class ChromeEventClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs: an estimate of 5 MB raises the
            // quota to 10 MB. The current and total quotas are not consulted.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website245113.this.geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer yes at once;
                // otherwise the callback is parked until the user decides.
                if (ContextCompat.checkSelfPermission(Website245113.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website245113.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Website245113.this.pendingGeoCallback = callback;
                Website245113.this.pendingGeoOrigin = origin;
                // When Android says a reason should be shown for either permission, an explanation
                // dialog comes first; otherwise the system request is made directly below.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website245113.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website245113.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    final String string = Website245113.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            // Button codes follow DialogInterface: -1 is the positive OK button,
                            // which asks for the permissions, and -2 is the negative Cancel
                            // button, which denies the origin.
                            switch (which) {
                                case -2: {
                                    Website245113.this.pendingGeoCallback.invoke(Website245113.this.pendingGeoOrigin, false, false);
                                    break;
                                }
                                case -1: {
                                    ActivityCompat.requestPermissions(Website245113.this, Website245113.locationPermissions, 1);
                                    return;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    };
                    new AlertDialog.Builder(Website245113.this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            // Dismissing the dialog without a button, for example with Back, also
                            // denies location to the origin.
                            Website245113.this.pendingGeoCallback.invoke(Website245113.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Website245113.this, Website245113.locationPermissions, 1);
                return;
            }
            else {
                // With location switched off, the page's request is refused and not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
    
    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, reports
     * failures of the main page, and keeps the refresh indicator in step with loading.
     */
    final class NavigationClient extends WebViewClient
    {
        /**
         * Most recent address this client handled or let through, including ones sent to other
         * apps; the about:blank branch of handleUrlOverride replays it.
         */
        String lastUrl;
        
        NavigationClient() {
            this.lastUrl = "";
        }
        
        private void handleLoadError(final WebView webView, final String url) {
            if (Website245113.this.currentUrl != null && Website245113.this.currentUrl.equals(url)) {
                webView.loadUrl("about:blank");
                // The dialog is built only while the activity is resumed and not finishing, so
                // nothing is shown over a screen that is in the background or going away.
                if (Website245113.this.resumed && !Website245113.this.isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Website245113.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            if (Website245113.this.currentUrl != null) {
                                // Retry reads currentUrl when tapped; because onPageStarted skips
                                // about:blank, it still holds the page that failed.
                                webView.loadUrl(Website245113.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        
        private boolean openExternalUri(final Uri uri, final String scheme) {
            // Recorded before the attempt, so lastUrl names the link even when no app takes it.
            this.lastUrl = uri.toString();
            try {
                // Any failure to start the activity, not only a missing handler, becomes a short
                // toast and a false result.
                Website245113.this.startActivity(IntentHelper.createIntent(uri, scheme));
            }
            catch (Exception ex) {
                Toast.makeText(Website245113.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        
        /**
         * Shared by both shouldOverrideUrlLoading versions. True means this client dealt with the
         * link and the WebView must not load it, and false lets the WebView load it. Checks run in
         * order: in-app links, then the tel, sms, mailto, geo, market and vnd.youtube schemes,
         * then the native route, then two special addresses, and last ordinary loading.
         */
        private boolean handleUrlOverride(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String value = uri.toString();
            // In-app links are consumed even when opening fails; the user sees only a toast naming
            // the address.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openInApp(Website245113.this, uri)) {
                    Toast.makeText(Website245113.this.getApplicationContext(), Website245113.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Phone links open the dialer with the number filled in rather than placing a
                // call; the number is normalised before conversion.
                this.openIntentWithFallback("android.intent.action.DIAL", SchemeConverter.convert(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Website245113.this.useNativeUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(SchemeConverter.convert(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.openIntentWithFallback("android.intent.action.VIEW", SchemeConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.openIntentWithFallback("android.intent.action.VIEW", SchemeConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.openIntentWithFallback("android.intent.action.VIEW", SchemeConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.openIntentWithFallback("android.intent.action.VIEW", SchemeConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Native route: addresses that UriUtils says belong in the WebView load here, and any
            // other is converted and passed to IntentHelper.openUrl.
            if (Website245113.this.useNativeUrlHandling) {
                String s2 = null;
                Uri uri2 = null;
                openConverted: {
                    try {
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            this.lastUrl = value;
                            return false;
                        }
                        uri2 = SchemeConverter.convert(uri);
                        s2 = uri2.toString();
                    }
                    catch (Exception ex) {
                        // A failure in the check or in the conversion skips opening and goes to
                        // the error toast below, with uri2 and s2 possibly still null.
                        break openConverted;
                    }
                    try {
                        try {
                            IntentHelper.openUrl(webView.getContext(), s2);
                        }
                        catch (ActivityNotFoundException ex) {
                            // A missing handler is still treated as handled: a toast, lastUrl set
                            // to the converted address, and true returned.
                            Toast.makeText(Website245113.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = s2;
                        return true;
                    }
                    catch (Exception ex2) {
                    }
                }
                // Opening failed: tell the user which address could not be opened
                final Object uriText;
                // If the WebView check passes now, the formatted display address is shown.
                // Otherwise the converted address is preferred when conversion succeeded, and the
                // original address is used when it did not.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    uriText = UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri));
                }
                else {
                    if (uri2 != null) {
                        Toast.makeText(Website245113.this.getApplicationContext(), Website245113.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl(uri2) }), Toast.LENGTH_SHORT).show();
                        this.lastUrl = s2;
                        return true;
                    }
                    uriText = UriUtils.getDisplayUrl(uri);
                }
                Toast.makeText(Website245113.this.getApplicationContext(), Website245113.this.getString(R.string.failed_to_open_url, new Object[] { uriText }), Toast.LENGTH_SHORT).show();
                this.lastUrl = value;
                return true;
            }
            // This exact asset address is left to the WebView without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(value)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(value)) {
                // Hand the last link over again if it was one handled outside the page, else reload it
                boolean isExternalScheme = false;
                final Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    isExternalScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isExternalScheme) {
                    this.handleUrlOverride(webView, lastUri);
                }
                else {
                    webView.loadUrl(this.lastUrl);
                }
                // Either way, about:blank itself is not loaded through this path.
                return true;
            }
            // Any other address loads normally in the WebView and becomes the last one seen.
            this.lastUrl = value;
            return false;
        }
        
        /**
         * Starts an activity for the given action and address. On failure it shows messageId as a
         * toast, or nothing when messageId is 0, and returns false.
         */
        private boolean openIntentWithFallback(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            try {
                Website245113.this.startActivity(new Intent(action, uri));
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Website245113.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }
        
        @Override
        public final void onLoadResource(final WebView webView, final String url) {
        }
        
        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            // Ends the loading indicator and pushes cookies to storage. After the about:blank
            // error page it clears history, so onKeyDown finds nothing to go back to.
            Website245113.this.pageLoading = false;
            if (Website245113.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Website245113.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }
        
        @Override
        public final void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
            if (!url.equals("about:blank")) {
                // about:blank is never stored here, so after an error currentUrl still names the
                // page that failed.
                Website245113.this.currentUrl = url;
            }
            Website245113.this.pageLoading = true;
            Website245113.this.updateRefreshItem();
        }
        
        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            // Older callback, which gives only the failing address.
            this.handleLoadError(webView, failingUrl);
        }
        
        @Override
        @TargetApi(24)
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // Newer callback, also called for subresources; handleLoadError filters those out by
            // comparing with currentUrl.
            this.handleLoadError(webView, webResourceRequest.getUrl().toString());
        }
        
        @Override
        public final boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
            // Destroys and drops the view after its renderer dies. Returning true tells WebView
            // the loss has been handled, so the app process is not ended. invokeWebViewMethod,
            // onKeyDown, the refresh item and onSaveInstanceState all check webView for null.
            if (Website245113.this.webView != null) {
                Website245113.this.webView.destroy();
                Website245113.this.webView = null;
            }
            return true;
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }
        
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            // From API 24 the request form is called; both forms share handleUrlOverride.
            return this.handleUrlOverride(webView, webResourceRequest.getUrl());
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty address is blocked and stored as the last address.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return this.handleUrlOverride(webView, Uri.parse(url));
        }
    }
}
