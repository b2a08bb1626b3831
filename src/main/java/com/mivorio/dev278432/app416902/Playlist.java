/*
 * Holds a station's tracks in order, with a current index that next() and previous() move under
 * the shuffle and repeat modes. PlaylistExpander gathers AudioItems from parallel string arrays,
 * and its build() copies them with the metadata into a new Playlist. PlaylistLoader turns a
 * Playlist into JSON text in the app's private files and back. Both helpers keep their progress in
 * volatile flags, so a cancel set from another thread stops their loops between items. The track
 * list is private and read only by index, and only build and load fill it.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current track, its shuffle and repeat modes and the playback
 * state of the audio service. Stations build it from their four track arrays with a
 * PlaylistExpander; their PlaylistManager expands, saves and loads it with a PlaylistLoader.
 */
public class Playlist {

    /**
     * OFF stops after the last track when a track ends, ONE_TRACK replays a track that ended, and
     * ALL_TRACKS wraps past either end; the constant's name is what save writes and load reads
     * back.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SHUFFLE makes next pick a random other track; previous ignores it and always steps back by
     * index.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the playlist moves on: a user's next, or the end of the track playing. */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum PlaylistCreateMode {
        AUTOMATIC
    }

    /**
     * One generator shared by all playlists for their shuffle picks.
     */
    private static final Random random = new Random();

    /** Identifies the playlist across reloads: the station's playlist path. */
    public String id;
    public String title;
    /** Asset folder of the playlist's ASSET tracks; by default its id. */
    public String folder;
    public String author;
    public String category;
    public String imageUrl;
    public String description;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The audio service's state while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.load; a built playlist has no
     * method to add or remove tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Stays -1 until a track is chosen; a sequential next from -1 goes to index 0, because -1 + 1
     * is the first index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Called before a loaded playlist is compared with the one the audio service holds; a
     * playlist needs no shared set-up, so there is nothing to do.
     */
    public static void ensureInitialized() {
    }

    /**
     * Whether a station's playlist goes through its PlaylistManager (expanded from the arrays,
     * saved, reloaded and refreshed) rather than being built on the spot: true when a track is
     * online, that is not an ASSET.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        // Only indexes present in both arrays are checked: with 3 types and 2 files, the third
        // type is never read.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            // Example: types {ASSET, ASSET} give false, and the first entry that is not ASSET ends
            // the scan with true.
            if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current, e.g. before the first one is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: any value is stored, and getCurrentItem then yields null for one outside the
     * list.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 even when the list has tracks, so no row counts as current before a track
        // is chosen.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the same track appears twice; AudioItem.isSameAs decides
            // what counts as a match.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The uri strings must be equal exactly; the first match wins.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK; with SHUFFLE
     * any other track follows. Past the last track the playlist starts over for a user's next or
     * under ALL_TRACKS; a track that ended otherwise leaves no current track (-1): the playlist
     * is over.
     */
    public void next(AdvanceReason reason) {
        // ONE_TRACK holds the index only for TRACK_ENDED with a valid current track; a MANUAL next
        // under ONE_TRACK moves on as under OFF.
        if (items.isEmpty()) {
            // An empty playlist has no current track, whatever the reason or the modes.
            currentIndex = -1;
        } else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // the same track again
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size - 1 slots and shifts those at or past the current index up by one,
            // so the current track is never picked and the others are equally likely. Example:
            // size 5, current 2: nextInt(4) gives 0 to 3, and 2 or 3 become 3 or 4, leaving 0, 1,
            // 3 and 4.
            if (isValidIndex(currentIndex)) {
                int index = random.nextInt(items.size() - 1);
                currentIndex = index >= currentIndex ? index + 1 : index;
            } else {
                // With no current track, any index may come up.
                currentIndex = random.nextInt(items.size());
            }
        } else if (currentIndex + 1 < items.size()) {
            // Also reached under SHUFFLE with a single track, which then advances as in sequential
            // order.
            currentIndex++;
        } else {
            // Example: 3 tracks, current 2: TRACK_ENDED under OFF gives -1, while MANUAL or
            // ALL_TRACKS gives 0.
            currentIndex = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /** Moves to the track before; before the first comes the last under ALL_TRACKS, else the first. */
    public void previous() {
        // The shuffle mode plays no part here; from -1 on a list with tracks, the else branch
        // moves to the last track under ALL_TRACKS, otherwise to the first.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            // Example: 4 tracks, current 0: ALL_TRACKS gives 3, while OFF or ONE_TRACK keeps 0. An
            // empty list leaves the index unchanged.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /** The same playlist, possibly another copy of it: the ids are equal. */
    public boolean isSameAs(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object, for callers holding the other as an Object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist: on a station from its track arrays (constructor with a Context), in a
     * PlaylistManager from the arrays it was handed (constructor with the id and title of the
     * playlist it expands). The manager may cancel it from another thread while it runs.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        /** The station's playlist path, e.g. "Radio83180/radio_playlist_1": the playlist's id, and its folder unless one is given. */
        public String path;
        /** Class name of the station that owns the playlist. */
        public String ownerClassName;
        public String folder;
        public String author;
        public String category;
        public String imageUrl;
        public String description;
        public PlaylistSource source;
        /**
         * Read by callers only; build copies neither this field nor ownerClassName into the
         * playlist.
         */
        public PlaylistCreateMode createMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Gathered by expand across calls: each call appends, so calling addTracks twice joins
         * both sets of arrays.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so the thread that calls cancel and the thread that runs expand see each
         * other's flags without locking.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * Leaves id and title null, so build falls back to path for the id.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel track arrays (files, titles, descriptions, types). */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per file; titles, descriptions and types hold the same index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // titles, descriptions and trackTypes must be at least as long as files; otherwise
            // indexing throws ArrayIndexOutOfBoundsException partway through, with the earlier
            // tracks already added and running left true. Cancel is checked before each track, so
            // a cancelled expand keeps the tracks added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // An unknown type name throws IllegalArgumentException here, leaving things as a
                // short array does.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // An explicit id wins over path; with both null the playlist has a null id, and
            // isSameAs then never matches it.
            playlist.id = id != null ? id : path;
            playlist.title = title;
            playlist.folder = folder != null ? folder : playlist.id;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies the references into the playlist's own list, so later expands don't change
            // this playlist, but a second build shares the same AudioItem objects.
            playlist.items.addAll(items);
            // Marks the expander as done for isPending, even if it was cancelled or built from a
            // partial list.
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not yet built. */
        public boolean isPending() {
            // Also true again after expand returns and before build, since expand resets running
            // to false.
            return !running && !finished && !cancelled;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a file of the app's private files (JSON). A load
     * is made with no playlist and read back with getPlaylist; a save is made with the playlist.
     * The PlaylistManager may cancel a load from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED state set from another thread is seen by the load loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Null in a fresh loader until a load succeeds; getPlaylist returns it as it is.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that is not a
         * playlist leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            // An IOException from opening or reading, FileNotFoundException included, leaves the
            // state RUNNING, not FAILED.
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            // Each line gets its '\n' back, so the text given to the JSON parser keeps its line
            // breaks; the reader is closed even if reading fails.
            try {
                String line;
                while ((line = reader.readLine()) != null) text.append(line).append('\n');
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // Keys missing from the file come back null; save writes no key for a null field,
                // because putting a null value removes the mapping.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.description = json.optString("description", null);
                if (json.has("source")) loaded.source = PlaylistSource.valueOf(json.getString("source"));
                // shuffleMode, repeatMode, currentIndex, items and timestamp are required: a
                // missing one throws JSONException and an unknown enum name
                // IllegalArgumentException, and either ends in FAILED.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored as saved, with no range check against the number of items.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                // A cancel stops the loop between items; the tracks read so far still become the
                // playlist, and the state stays CANCELLED.
                for (int i = 0; i < items.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), AudioItem.TrackType.valueOf(item.getString("type")));
                    // Read with no fallback, so a missing artist, album or year comes back as an
                    // empty string rather than null.
                    audioItem.artist = item.optString("artist");
                    audioItem.album = item.optString("album");
                    audioItem.year = item.optString("year");
                    loaded.items.add(audioItem);
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed parse leaves any earlier
                // playlist in place.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                return;
            }
            // Only a RUNNING load becomes FINISHED; a CANCELLED load keeps its state.
            if (state == LoadState.RUNNING) state = LoadState.FINISHED;
        }

        /** The playlist loaded, or the one being saved. */
        public Playlist getPlaylist(Context context) {
            // context is not read.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // Set before the JSON is built, so it records when the save was attempted, and the
            // field keeps it even if writing fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                // source is written only when set, matching load, which reads it only when
                // present.
                if (playlist.source != null) json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    items.put(item);
                }
                json.put("items", items);
                text = json.toString();
            } catch (JSONException e) {
                // A JSON failure is reported as an IOException before the file is opened, so the
                // existing file stays untouched.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name; the state reaches FINISHED only
            // once the bytes are written and the stream is closed.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.FINISHED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
