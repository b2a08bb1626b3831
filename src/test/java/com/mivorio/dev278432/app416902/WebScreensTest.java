/*
 * Drives the app's WebView screens under Robolectric, with the test standing in for the WebView
 * itself. It reports page starts, history entries and finishes to the WebViewClient that the
 * screen installed, and asks that client whether to override each link. Pages the client lets
 * through are loaded and reported by follow and loaded, whereas overridden links have to show up
 * as started intents. Other checks cover the back key, the refresh menu item, the retry dialog
 * shown after a page fails, and the about:blank replay of the last link.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The web screens as the dashboard starts them. The test plays the WebView's part: it reports
 * the pages it loads to the client the screen installed, and asks that client about each link.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The base for in-app pages; links under it must stay in the WebView, while other schemes
     * leave the app.
     */
    private static final String PAGES = "http://127.0.0.1:18917/pages/";

    @Test
    public void eachWebScreenShowsItsPageAndLeavesTheAppForOutsideLinks() {
        // Every screen runs the same path with its own home-page resource and a subpage under
        // PAGES.
        browse(Website245113.class, R.string.Website245113_webview_content, "Website245113-about.html");
        browse(Facebook43969.class, R.string.Facebook43969_webview_content, "Facebook43969-posts.html");
        browse(Facebook43970.class, R.string.Facebook43970_webview_content, "Facebook43970-events.html");
    }

    /** Loads, follows a link, walks back, refreshes, retries a failed page and opens outside links. */
    private static void browse(Class<? extends Activity> screen, int pageRes, String subPage) {
        Activity activity = AppHost.start(screen, new Intent());
        WebView web = (WebView) activity.findViewById(R.id.webView1);
        String home = activity.getString(pageRes);
        // On start the screen loads the URL held in its string resource.
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        loaded(web, home);

        follow(web, PAGES + subPage);
        assertEquals(PAGES + subPage, shadowOf(web).getLastLoadedUrl());

        // The back key is handled because loaded pushed a history entry, so it goes back once
        // rather than finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Reports the page start that the real WebView would send after going back, so the client
        // again treats home as the current page before refresh reloads it.
        shadowOf(web).getWebViewClient().onPageStarted(web, home, null);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(home, shadowOf(web).getLastLoadedUrl());

        String missing = PAGES + "Missing.html";
        follow(web, missing);
        // The failing URL is the page that was just followed, so the screen blanks the WebView and
        // shows the connection dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", missing);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("No Internet connection", title.getText().toString());
        // The positive button retries by loading the failed URL again, and that load appears only
        // after the main looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(missing, shadowOf(web).getLastLoadedUrl());

        // Each row gives a link, the intent action expected for it and the expected decoded data.
        // The tel link goes out as a dial with its dashes removed, while the other links go out
        // unchanged as views.
        String[][] outside = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:studio@example.com", Intent.ACTION_VIEW, "mailto:studio@example.com"},
                {"geo:53.5461,9.9661?q=53.5461,9.9661(Studio)", Intent.ACTION_VIEW, "geo:53.5461,9.9661?q=53.5461,9.9661(Studio)"},
                {"market://details?id=com.example.loopbackradio", Intent.ACTION_VIEW, "market://details?id=com.example.loopbackradio"},
        };
        for (String[] link : outside) {
            assertTrue(link[0], shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            // The intent's data string is decoded before comparison, so the check is on the link
            // text, not on its escaping.
            assertEquals(link[2], Uri.decode(intent.getDataString()));
        }
    }

    @Test
    public void smsYoutubeAndAppLinksGoOutAndPageLinksStayIn() {
        Website245113 activity = AppHost.start(Website245113.class, new Intent());
        WebView web = (WebView) activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // An sms link becomes ACTION_SENDTO with the link as its data, which differs from the
        // ACTION_VIEW used for most outside schemes.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:+15550101"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+15550101", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.youtube:stubLoop012"));
        assertEquals("vnd.youtube:stubLoop012", shadowOf(activity).getNextStartedActivity().getDataString());

        // an in-app link goes to the app's own screens
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://nowhere"));
        Intent appLink = shadowOf(activity).getNextStartedActivity();
        // The intent is limited to the app's own package, so no other app can answer the in-app
        // link.
        assertEquals(activity.getPackageName(), appLink.getPackage());

        assertFalse(client.shouldOverrideUrlLoading(web, PAGES + "Website245113-about.html"));
        // A page under PAGES returns false and starts nothing, which leaves the WebView to load
        // it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyAFailureOfThePageItselfBlanksItAndTheBlankPageReplaysTheLastLink() {
        Website245113 activity = AppHost.start(Website245113.class, new Intent());
        WebView web = (WebView) activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String home = activity.getString(R.string.Website245113_webview_content);
        loaded(web, home);

        // The error names an image URL, not the page that was loaded, so neither the page nor the
        // dialog changes.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "image", PAGES + "logo.png");
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // about:blank asked for after an outside link hands that link out again
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100"));
        // Drains the dial intent so that the next check sees only the one replayed from
        // about:blank.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // ... and after a page link it reloads that page
        follow(web, PAGES + "Website245113-about.html");
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals(PAGES + "Website245113-about.html", shadowOf(web).getLastLoadedUrl());
    }

    /** A link on the page: what the screen lets through the WebView loads. */
    private static void follow(WebView web, String url) {
        // Loading happens only when the client declines to override, which mirrors how a WebView
        // treats a link.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
            loaded(web, url);
        }
    }

    /** The WebView reports a page it loaded. */
    private static void loaded(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Start, history entry and finish arrive in that order, so the client sees a full page
        // load and the WebView has history for the back key.
        client.onPageStarted(web, url, null);
        shadowOf(web).pushEntryToHistory(url);
        client.onPageFinished(web, url);
    }
}
