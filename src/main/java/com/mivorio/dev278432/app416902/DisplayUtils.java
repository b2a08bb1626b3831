/*
 * Converts dp to whole pixels using the screen's density.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;

/**
 * Converts sizes between dp and pixels of the screen.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: at density 1.5, 5 dp gives 7.5, which is returned as 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
