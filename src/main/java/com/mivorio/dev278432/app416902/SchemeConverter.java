/*
 * Both overloads return their argument unchanged; the one-argument form passes flags 0.
 */
package com.mivorio.dev278432.app416902;

import android.net.Uri;

/**
 * Turns a link from a page into the one handed to another app. The flags the web screens pass
 * name the kind of link; links go out as they are.
 */
public final class SchemeConverter {
    private SchemeConverter() {
    }

    /**
     * A null uri comes back as null.
     */
    public static Uri convert(Uri uri, int flags) {
        return uri;
    }

    public static Uri convert(Uri uri) {
        return convert(uri, 0);
    }
}
