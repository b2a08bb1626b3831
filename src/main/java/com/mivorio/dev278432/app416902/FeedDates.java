/*
 * Formats and parses feed dates in UTC. format() writes the fixed-width stored form, parse() tries
 * each known pattern in turn until one fits, and relativeTime() renders a span for display.
 */
package com.mivorio.dev278432.app416902;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the feed tables: stored as UTC text that sorts in time order, read back from that
 * text or from the RSS (RFC 822) and Atom/YouTube (ISO 8601) forms.
 */
public final class FeedDates {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    /**
     * parse() returns the first pattern that succeeds; ISO text with and without fractional
     * seconds each needs its own pattern, since each pattern fails on the other's text.
     */
    private static final String[] FORMATS = {STORED, "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    private FeedDates() {
    }

    private static SimpleDateFormat format(String pattern) {
        // A fresh formatter on every call, so no SimpleDateFormat instance is shared between
        // threads; Locale.US keeps English day and month names for RFC 822 text whatever the
        // device locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Patterns with Z or XXX take the offset from the text itself; the UTC zone matters for
        // the stored form, which carries no offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return format(STORED).format(date);
    }

    /** Now, in the stored form. */
    public static String nowString() {
        return format(new Date());
    }

    /** The date of a stored, RSS or Atom date text, or null if it is none of these. */
    public static Date parse(String text) {
        for (String pattern : FORMATS) {
            try {
                return format(pattern).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** How long before now the date is, e.g. "5 minutes ago". */
    public static String relativeTime(Date date, Date now) {
        // MINUTE_IN_MILLIS is the smallest unit shown, so spans under a minute are not given in
        // seconds.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
