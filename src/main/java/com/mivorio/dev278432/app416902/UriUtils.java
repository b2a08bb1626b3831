/*
 * Classifies and formats URIs for the web screens. The scheme tests decide where a link goes, and
 * the format helpers give the text shown for it.
 */
package com.mivorio.dev278432.app416902;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Static helpers the web screens use to sort and show the links a page opens.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /** A link into the app itself (scheme mivorio). */
    public static boolean isAppUri(Uri uri) {
        // A URI with no scheme gives null here and so counts as outside the app.
        return "mivorio".equals(uri.getScheme());
    }

    /** Pages the WebView shows itself: the app's asset pages, blank and inline pages. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** The link as text for a message. */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** The page's file name, the short form of an in-app page address. */
    public static String formatDisplayUrl(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : url;
    }

    /** The tel: link with the separators (spaces, dashes, brackets) taken out of the number. */
    public static Uri normalizePhoneUri(Uri uri) {
        // tel:12 34-56 becomes tel:123456.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
