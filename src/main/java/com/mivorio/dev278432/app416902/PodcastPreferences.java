/*
 * Holds static player settings: the private constructor blocks instances, and getPlayerType
 * ignores its context and always returns STREAM.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;

/**
 * The player settings the stations read. The app has no settings screen for them, so they are
 * the defaults.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
