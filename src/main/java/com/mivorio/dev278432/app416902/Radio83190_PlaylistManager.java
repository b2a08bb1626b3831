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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Radio83190_PlaylistManager extends IntentService {
    /**
     * Returns the prefix that starts the names of all actions and broadcasts
     * handled by the PlaylistManager. This prefix can be used to register a
     * BroadcastReceiver that receives all possible broadcasts from the manager.
     * @return the prefix
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app416902" + ".Radio83190.PlaylistManager" + ".";
    }

    ////////////////////////////////////////////////////////////////
    // Custom actions for sending commands to the PlaylistManager
    ////////////////////////////////////////////////////////////////

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    ////////////////////////////////////////////////////////////////////
    // Extra data keys used with custom actions for PlaylistManager
    ////////////////////////////////////////////////////////////////////

    public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns null unless a playlist was actually read, and each outcome leaves its status on
     * record. FileNotFoundException is caught before IOException because it is a subclass; in the
     * other order NOT_FOUND would never be set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the current time in milliseconds since start of Unix epoch January 1, 1970.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is left cancelled or failed, nothing is read and null is returned.
                // A cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less turns the age check off. A negative age (a file
                    // time in the future) counts as stale. Example: with the one-day default of
                    // 86400000, a file written 25 hours ago has age 90000000, so it is STALE and
                    // the caller broadcasts PLAYLIST_NOT_LOADED.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before currentPlaylist is set and
                        // before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Creates an intent that will load a playlist with the given filename.
     * @param context the context to use with the Intent
     * @param filename the filename of the new playlist to load.
     * @return the specified Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83190_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age means this load ignores the file's age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns status of most recent operation asynchronously requested from the PlaylistManager.
     * @param context the context to use for getting the status
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The name must match the one in saveStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so the playlist outlives any single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the playlist held by the PlaylistManager.
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private volatile Playlist.PlaylistExpander expander;

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while the status is SAVING is what keeps onDestroy from
            // cancelling a write in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /*playlistId*/);
    }

    /**
     * The status is kept in memory for broadcasts and in preferences so other components can read
     * it through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent loadFinished = new Intent();
        loadFinished.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        loadFinished.addCategory(Intent.CATEGORY_DEFAULT);
        loadFinished.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadFinished);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83190.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, which is acceptable here because it runs on the
                // service's worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and the given filename and playlist id, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent not_loaded = new Intent();
        not_loaded.setAction(getActionPrefix() + "broadcast.ERROR");
        not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
        not_loaded.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            not_loaded.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            not_loaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(not_loaded);
    }

    /**
     * Returns the loaded Playlist. May return null if there is no
     * playlist currently loaded in the PlaylistManager.
     * @return the loaded Playlist, if any.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the most recent asynchronously requested operation from
     * PlaylistManager was an expand playlist operation and that operation is
     * in progress.
     * @param context the context
     * @return true if expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING also counts as loading and saving, because an expansion may end with a save.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the most recent asynchronously requested operation from
     * PlaylistManager was a load or expand playlist operation and that
     * operation is in progress.
     * @param context the context
     * @return true if loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the most recent asynchronously requested operation from
     * PlaylistManager was a save or expand playlist operation and that
     * operation is in progress.
     * @param context the context
     * @return true if saving or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio83190_PlaylistManager() {
        super("Radio83190_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loading operation in progress, but not a SAVING operation
        // or else the file could be mangled or only half saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so a load that returns early with no playlist still
                // shows LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAgeMillis = 86400000L;
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a successful load. A cancel left on the expander by
                    // an earlier expand also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /*playlistId*/);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent not_loaded = new Intent();
                        not_loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        not_loaded.putExtra(EXTRA_STATUS, status.name());
                        not_loaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(not_loaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /*playlistId*/);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once so a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through expansion.
                final Playlist currentPlaylist = Radio83190_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    final String expandingPlaylistId = currentPlaylist.id;
                    // All four array resource ids must be supplied, since 0 is not a valid
                    // resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before the static field is
                        // replaced with it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio83190_PlaylistManager.currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                        // Saving happens only after the expanded broadcast, so a failed save is
                        // reported separately and does not undo the expansion.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a job that
        // is already running. The cancelled flag is never cleared, so any later loads handled by
        // this instance report CANCELLED_LOADING.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    ////////////////////////////////////////////////////////////////
    // Custom actions for sending commands to the PlaylistManager
    ////////////////////////////////////////////////////////////////

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    ////////////////////////////////////////////////////////////////////
    // Extra data keys used with custom actions for PlaylistManager
    ////////////////////////////////////////////////////////////////////

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
