/*
 * Defines the provider's content URIs: one base authority URI with the path segments "channels"
 * and "entries" appended.
 */
package com.mivorio.dev278432.app416902;

import android.net.Uri;

/**
 * The content URIs of RSSFeedProvider: feed channels and their entries (RSS items and videos).
 */
public final class FeedContract {
    private static final Uri BASE_URI = Uri.parse("content://com.mivorio.dev278432.app416902.provider.RSSFeed");

    private FeedContract() {
    }

    public static final class ChannelUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "channels");
    }

    public static final class EntryUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "entries");
    }

    /** The videos of the YouTube lists, kept as entries of their channel. */
    public static final class FeedItems {
        /**
         * This is the same Uri object as EntryUris.CONTENT_URI, so video rows are inserted into
         * and queried from the entries path.
         */
        public static final Uri CONTENT_URI = EntryUris.CONTENT_URI;
    }
}
