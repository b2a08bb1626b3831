/*
 * Builds implicit intents for URLs, in-app links, sms, dialling, mail and maps. Most of them go
 * through start(), which turns a missing handler into a toast instead of an exception.
 */
package com.mivorio.dev278432.app416902;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Static helpers that hand a link to another app.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens the URL outside the app; throws when nothing handles it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the context is not an Activity, since starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens a mivorio: link in the app's own screen that takes it; false when none does. */
    public static boolean openInApp(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits resolution to this app's own activities, so no other app is offered
        // the link.
        intent.setPackage(context.getPackageName());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /** The intent for a link of that scheme: sms and smsto links compose a message. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme is passed apart from the uri and compared case-sensitively. An sms or smsto
        // link gets ACTION_SENDTO, which opens a message composer; any other link gets
        // ACTION_VIEW.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** Opens the dialer with the number filled in. */
    public static void dialPhone(Context context, String number) {
        // fromParts encodes the number as the scheme-specific part, so a character such as "#" is
        // escaped rather than read as a fragment.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)), R.string.dialer_not_available);
    }

    /** Opens a new mail to the address. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // A mailto uri with ACTION_SENDTO is offered only to mail apps; the subject and body
        // travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent, R.string.no_email_clients_configured);
    }

    /** Shows a pin at "lat,lng" named label on a map. */
    public static void showMapAtCoordinates(Context context, String latLng, String label) {
        // Example: "1.5,2.5" with the label "A B" gives geo:1.5,2.5?q=1.5,2.5(A%20B), a pin at
        // that point named by the label; latLng itself is not encoded.
        Uri uri = Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(label) + ")");
        start(context, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    /** Searches the address on a map. */
    public static void showMapAtAddress(Context context, String address, String label) {
        // The coordinates 0,0 with a q query ask the map app to search for the encoded address
        // rather than centre on a point.
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        start(context, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    // Starts the intent, or toasts the message when no app takes it
    private static void start(Context context, Intent intent, int messageId) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        }
    }
}
