/*
 * Turns milliseconds into a clock string, clamping negatives to 0 and dropping the part below a
 * second: 3723000 gives "1:02:03" and 65999 gives "1:05".
 */
package com.mivorio.dev278432.app416902;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as the stations show it: "m:ss", or "h:mm:ss" from
 * an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
