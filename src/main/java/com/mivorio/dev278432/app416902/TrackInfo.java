/*
 * Wraps four tags read once, at construction, from a MediaMetadataRetriever, keeping null in the
 * public field for each missing one. The getters turn null into "", while the raw fields and
 * description() still give null.
 */
package com.mivorio.dev278432.app416902;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file as MediaMetadataRetriever reads them; a field is null when the file has no
 * such tag, as extractMetadata gives it. The files carry no description, so that one stays null. The
 * getters give "" in place of null, for the callers that read them without a check.
 */
public final class TrackInfo {
    /**
     * All tags null, so every getter of it gives "".
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description = null;

    /** Reads the tags of the source the retriever was given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private TrackInfo() {
        title = null;
        artist = null;
        album = null;
        year = null;
    }

    /** No tags: what a file that can't be read gives a TrackInfoListener.EmptyOnFailure; told apart by reference. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a key the file lacks, which is what leaves a field null.
        return retriever.extractMetadata(key);
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    public String getTitle() {
        return text(title);
    }

    public String getArtist() {
        return text(artist);
    }

    public String getAlbum() {
        return text(album);
    }

    public String getYear() {
        return text(year);
    }

    public String getDescription() {
        return text(description);
    }

    /** File tags carry no stream format line: null. */
    public String format() {
        return null;
    }

    public String description() {
        // Unlike getDescription, this gives the raw field, so it is always null.
        return description;
    }

    /** The tags as an item (no uri or type), for a listener that shows an item. */
    AudioItem toItem() {
        // Title and description go in raw and may be null. Artist, album and year go through the
        // getters and are never null, so TrackInfo.empty() gives an item with a null title and
        // three "" fields.
        AudioItem item = new AudioItem(null, title, description, null);
        item.artist = getArtist();
        item.album = getAlbum();
        item.year = getYear();
        return item;
    }
}
