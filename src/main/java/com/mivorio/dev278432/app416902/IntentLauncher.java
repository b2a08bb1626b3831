/*
 * Static helper that starts an activity for the given intent from the given context, adding no
 * flags and catching nothing.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a screen from an intent; throws ActivityNotFoundException when nothing handles it.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
