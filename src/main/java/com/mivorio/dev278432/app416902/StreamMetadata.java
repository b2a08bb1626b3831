/*
 * Holds the counts and song title of one SHOUTcast v1 status line and parses it from a page body.
 * parse is the only way to build a filled instance; everything else gets the shared empty() value.
 */
package com.mivorio.dev278432.app416902;

/**
 * What a SHOUTcast v1 server says about a live stream on its /7.html status page: listener counts, whether
 * the stream is up, its bitrate and the song now playing.
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "nothing known" value; callers tell it apart by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
     * bitrate,songtitle" out of a /7.html body (the tags around it are dropped; the song title may hold
     * commas). Null when the body holds no such line.
     */
    static StreamMetadata parse(String body) {
        // Tags are stripped before splitting, and the limit of 7 leaves later commas in the title:
        // <body>3,1,10,100,2,128,A, B</body> gives counts 3,1,10,100,2,128 and title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty or tag-only body splits into one field and ends here.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Numbers are trimmed before parsing. The title is kept as split, so a space after its
            // comma stays.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
