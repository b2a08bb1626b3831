package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Static helpers that hand a link to another app.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens the URL outside the app; throws when nothing handles it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
