/*
 * A background service that works through queued requests to load a playlist file, save the
 * current playlist, or expand the current playlist from resource string arrays. Each request runs
 * on the IntentService worker thread, one at a time, while CANCEL is acted on at once in
 * onStartCommand by flagging the service and the running loader or expander. Every state change
 * goes through setStatus, which keeps a volatile field and a shared-preferences copy, so the
 * static helpers can read the last status without a service instance. Results go out as local
 * broadcasts carrying the status name, and a successful load or expansion replaces the static
 * current playlist before its broadcast is sent.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents are handled in arrival order on one worker thread; the lifecycle callbacks and
 * onStartCommand run on the main thread, which is why the shared fields are volatile.
 */
public class Radio83184_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    // Current loading/saving and expanding tasks
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel the task the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set once a CANCEL request arrives
    private volatile boolean cancelled;

    // Current state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives this service instance and is shared with any code calling
     * getCurrentPlaylist or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio83184_PlaylistManager() {
        super("Radio83184_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers even when no
     * service instance exists and reports whatever status was written last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any tasks currently in progress (loading is left alone while saving)
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms;
            // createLoadIntent overrides it with 0, meaning no limit.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // A null or empty name ends the request as ERROR_LOADING; the error broadcast carries
            // no filename extra for null and an empty one for "".
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

            // If playlist was 'cancelled' while loading/expanding, broadcast it as an error instead (doesn't matter whether or not it loaded)
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // Broadcast 'loaded playlist' message (set extras)
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i1 = new Intent();
                    i1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status was set inside loadPlaylistFile, so it is STALE, NOT_FOUND or
                    // ERROR_LOADING here.
                    i1.putExtra(EXTRA_STATUS, status.name());
                    i1.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i1);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist curr = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(curr, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist curr = currentPlaylist;
            if (curr == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = curr.id;
            // A missing extra gives 0, which is not a valid resource id, so getStringArray below
            // throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Once set, the cancelled flag is not cleared in this class, so any later EXPAND
            // handled by the same instance ends here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curr.id);
                return;
            } else if (curr != null) {
                Resources res = getResources();
                if (res != null) {
                    // Assigned to the field before expanding so a CANCEL can reach it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(curr.id, curr.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId),
                        titles = res.getStringArray(titlesResId),
                        descriptions = res.getStringArray(descriptionsResId),
                        trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the current playlist's id, title and
                        // metadata; only the track arrays come from resources.
                        expander.description = curr.description;
                        expander.category = curr.category;
                        expander.author = curr.author;
                        expander.imageUrl = curr.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Broadcast "playlist expanded" message (set extras)
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notify the audio service
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent i1 = new Intent();
                    i1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending so receivers that call getCurrentPlaylist on this
                    // broadcast see the expanded playlist.
                    currentPlaylist = playlist;
                    i1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i1);
                }
                if (saveAfterExpanding) {
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED
                    // status set above is overwritten; a null filename reaches it and ends as
                    // ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled as soon as they arrive, before any queued work
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so it takes effect while
            // earlier requests are still being worked on.
            cancelled = true;

            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // Act like a normal service
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writing the preference as well lets getStatus and the static helpers see the status from
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    public static String getPrefix() {
        return "com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.";
    }

    static final String
        ACTION_LOAD = getPrefix() + "action.LOAD",
        ACTION_SAVE = getPrefix() + "action.SAVE",
        ACTION_EXPAND = getPrefix() + "action.EXPAND",
        ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * These extras use a different prefix from getPrefix, so receivers must use the constants
     * rather than rebuild the keys.
     */
    static final String
        EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
        EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

    static final String
        BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    static final String
    // LOAD
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",
    // EXPAND
        EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

    static Intent createLoadIntent(Context c, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Radio83184_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero disables the age check in loadPlaylistFile, so any file that loads without failing
        // is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The preferences name and the "STATUS" key must match putStatusPref; a stored string that is
     * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS"))
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Loads a playlist file unless it is older than the given maximum age.
     *
     * @param playlistFilename	the name of the file to load
     * @param maxAgeMillisecs	the maximum age in milliseconds; 0 or less means no limit
     * @return					the loaded playlist, or null if the file does not exist, is too old, or could not be loaded
     */
    private Playlist loadPlaylistFile(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL or onDestroy can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: a file stamped two hours ago with the one-day default gives age
                    // 7,200,000 ms, within 86,400,000, so FRESH; a timestamp later than now gives
                    // a negative age and STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param p					the playlist to save
     * @param playlistFilename	the name of the file to save
     */
    private void savePlaylist(Playlist p, String playlistFilename) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
        // broadcast.
        if (p != null && playlistFilename != null && !"".equals(playlistFilename)) {
            // Set again here because the expand path calls this while the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast 'playlist saved' message (set extras)
                broadcastSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    // Broadcast
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent i1 = new Intent();
        i1.setAction(BROADCAST_PLAYLIST_LOADED);
        i1.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers of PLAYLIST_LOADED read the new playlist from
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        i1.putExtra(EXTRA_FILENAME, filename);
        i1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i1);
    }

    private void broadcastSaved(String filename) {
        Intent i1 = new Intent();
        i1.setAction(BROADCAST_PLAYLIST_SAVED);
        i1.addCategory(Intent.CATEGORY_DEFAULT);
        i1.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i1);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i1 = new Intent();
        i1.setAction(BROADCAST_ERROR);
        i1.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries which failure or cancellation occurred; filename and playlist
        // id are added only when not null.
        i1.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i1.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i1);
    }

    /**
     * Stores a status value in this service's shared preferences.
     * @param key	the key to use to insert the value
     * @param value	the value to insert
     */
    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, which blocks the worker thread, not the main
                // thread, since setStatus is only called from onHandleIntent paths.
                ed.commit();
            }
        }
    }
}
