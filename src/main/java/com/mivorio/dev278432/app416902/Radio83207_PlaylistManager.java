/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A LOAD intent reads a saved
 * playlist and checks its age. An EXPAND intent builds a new playlist from string-array resources
 * and can save it afterwards. A SAVE intent writes the shared current playlist. Every status
 * change is stored in private SharedPreferences, so other components can query progress through
 * the static status helpers. A CANCEL intent is handled in onStartCommand on the main thread,
 * which lets it interrupt work already running on the worker thread.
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
 * An {@link android.app.IntentService} subclass for handling loading, expanding, and saving
 * playlists on a background thread to keep them off the main thread.
 */
public class Radio83207_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the main thread cancels it in onStartCommand and onDestroy while the worker
     * thread uses it; savePlaylist also reassigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a CANCEL intent it is never cleared in this class, so it lasts for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives service instances; EXPAND and SAVE read it, and the loaded and
     * expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app416902.Radio83207.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio83207_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
        // A zero maximum age makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    public Radio83207_PlaylistManager() {
        super("Radio83207_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any operation that is in progress, except a save
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, and there is nothing to do with one.
        if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is missing, because createLoadIntent always
            // supplies 0.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
            // A CANCEL can arrive on the main thread while the load runs, so the flags are checked
            // again afterwards; the expander check still sees any expander left from an earlier
            // EXPAND.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            // Here the status set by loadPlaylist is STALE, NOT_FOUND, ERROR_LOADING or still
            // LOADING, and it travels in the broadcast so receivers can tell these cases apart.
            if (newPlaylist == null) {
                Intent error = new Intent();
                error.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                error.addCategory(Intent.CATEGORY_DEFAULT);
                error.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
                error.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(error);
            } else {
                sendLoadedBroadcast(fileName, newPlaylist);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is copied once, so a concurrent setCurrentPlaylist cannot swap the
            // playlist partway through expansion.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // get expander values from intent
            String playlistId = playlist.id;
            // Each resource id defaults to 0, which is not a valid resource, so callers must
            // supply all four ids or getStringArray fails.
            int streamFilesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
            int streamTitlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
            int streamDescriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int streamTracktypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
            // An empty file name turns saving off. A null name passes this test, but savePlaylist
            // then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist newPlaylist = null;
            // This catches a cancel that arrived before expansion started.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else {
                Resources r = getResources();
                if (r != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] streamFiles = r.getStringArray(streamFilesResId);
                        String[] streamTitles = r.getStringArray(streamTitlesResId);
                        String[] streamDescriptions = r.getStringArray(streamDescriptionsResId);
                        String[] streamTracktypes = r.getStringArray(streamTracktypesResId);
                        // Metadata is copied onto the expander before expand and build, so the
                        // built playlist keeps the source playlist's description, image, author
                        // and category.
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        newPlaylist = (expander.expand(streamFiles, streamTitles, streamDescriptions, streamTracktypes)).build();
                    }
                }
            }
            // The expander can be cancelled from the main thread during expand, in which case its
            // result is thrown away.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the new playlist before any broadcast. Only sendExpandedBroadcast
            // makes it the current playlist, and saving comes last, so listeners hear EXPANDED
            // before SAVED.
            AudioService.onPlaylistExpanded(newPlaylist);
            sendExpandedBroadcast(newPlaylist);
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, fileName);
            }
        }   else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
            // A null current playlist or a missing file name ends in ERROR_SAVING with an error
            // broadcast.
            savePlaylist(currentPlaylist, fileName);
        }   else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }

    /**
     * Reads the playlist shared across service instances, the same one EXPAND and SAVE use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when loading succeeds without cancellation and passes the age check;
     * in every other case it returns null and the outcome is left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // towards the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillisecs 86400000 and a timestamp 1000 ms before now, age is
                    // 1000 and the playlist is FRESH. A timestamp in the future gives a negative
                    // age and is treated as STALE, and maxAgeMillisecs 0 or less accepts any age.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before sendLoadedBroadcast makes this the current
                        // playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }   catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader field is replaced by one wrapping the playlist to save, which is why
                // onDestroy leaves it alone while SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        saved = true;
                        sendSavedBroadcast(fileName);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Every path that did not finish the save ends here, including a null playlist, an empty
        // or null name and an IOException, and the file name is included if present.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * The status is stored both in memory and in preferences, and the error broadcasts read the
     * in-memory copy.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus("STATUS", value);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent loaded = new Intent();
        loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loaded);
    }

    private void sendLoadedBroadcast(String fileName, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent loaded = new Intent();
            loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = newPlaylist;
            loaded.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
            loaded.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(loaded);
        }
    }

    private void sendExpandedBroadcast(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent expanded = new Intent();
            expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, receivers see the expanded playlist through getCurrentPlaylist as
            // soon as they get this broadcast.
            currentPlaylist = newPlaylist;
            expanded.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(expanded);
        }
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so each caller sets a specific status
        // before sending.
        error.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            error.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            error.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call made
                // afterwards reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status rather than the instance field, so they work without a
     * running service instance and report the last stored status even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until some status has been stored. Every stored string comes from an enum
     * name written by putStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which cancels the expander again and, unless
                // saving, the loader too. The CANCEL intent is still passed to super and later
                // reaches the empty branch in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
