/*
 * Runs playlist work one request at a time on a background worker, driven by LOAD, EXPAND, SAVE
 * and CANCEL intents, and reports each outcome through local broadcasts. A load reads a playlist
 * file, rejects it if older than a maximum age, and stores the result in a static slot that later
 * EXPAND and SAVE requests read, so a load or an explicit set must come first. Expanding builds a
 * new playlist from four parallel string-array resources, replaces the static slot with it and can
 * save it right away. Every status change is kept both in a field and in private shared
 * preferences, so static helpers can query progress without a service instance.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio83211_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Events that can be broadcast
    private static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";

    // Intents we respond to
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    // Parameters for intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; this stays within int range before widening to long,
     * and it is used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, so volatile keeps their updates visible across the two
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set to true, never reset, so once a cancel arrives every later LOAD or EXPAND handled
     * by this same instance also reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that the playlist outlives each service instance; it is filled by a successful
     * load or expand, or by setLoadedPlaylist, and it is the input to both EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Radio83211_PlaylistManager() {
        super("Radio83211_PlaylistManager");
    }

    /**
     * Passing 0 as the max age turns off the staleness check in loadPlaylist, because that check
     * only runs when the age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio83211_PlaylistManager.ACTION_LOAD, null, context, Radio83211_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader created in savePlaylist for writing, so
        // marking it cancelled here could interrupt a save in progress.
        if (status != PlaylistStatus.SAVING) {                              // don't cancel saving..
            if (loader != null && (loader.isRunning() || loader.isPending())) {           // if we're loading or waiting to load, cancel it
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {   // if we're expanding or waiting to expand, cancel it
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int rc;

        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so the cancel is applied here straight away instead of waiting its turn
        // in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel any loading or expanding operations
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent later receives it and
        // does nothing with it.
        rc = super.onStartCommand(intent, flags, startId);

        return rc;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAgeMillisecs;

                // Status is set before the filename is checked, so an empty request briefly reads
                // as LOADING before it becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // if cancelled?
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        this.broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result that was not cancelled means loadPlaylist already set
                        // STALE, NOT_FOUND or ERROR_LOADING, and that status travels in the
                        // broadcast.
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String filename;
                boolean saveAfterExpanding = false;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expanding works only on the playlist left in the static slot, so an EXPAND sent
                // with no earlier successful load ends as ERROR_EXPANDING with no playlist id.
                final Playlist playlistToExpand = Radio83211_PlaylistManager.getLoadedPlaylist();

                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;

                    // get the resources to expand from and the filename to save the expanded playlist to
                    final Resources resources = this.getResources();
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null && resources != null) {
                        // A new expander is made for each EXPAND request, and this field is what
                        // onStartCommand and onDestroy cancel while expand runs.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            // The four arrays are passed together to expand, and their resource
                            // ids come straight from the intent extras, with 0 when an extra is
                            // missing.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy playlist attributes
                            expander.title = playlistToExpand.title;
                            expander.author = playlistToExpand.author;
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;

                            // expand
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // stop if expanding was cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then broadcastPlaylistExpanded stores the
                        // new playlist in the static slot, so the optional save that follows
                        // writes the expanded version.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast the expanded playlist before optionally saving it
                        if (playlist != null) {
                            this.broadcastPlaylistExpanded(playlist);
                        }

                        // save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently in the static slot; if none is there,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Radio83211_PlaylistManager.getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only for a fresh, complete load; for a stale, missing, failed or
     * cancelled load it returns null and leaves the reason in status, except that a cancel leaves
     * the status for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load runs, so a slow load is not counted against the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // only read the playlist if loading wasn't cancelled and didn't fail
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long playlistAgeMillisecs = now - this.loader.timestamp;
                    // if playlist is stale, don't return anything
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        final Playlist playlistFinal = playlist;

                        AudioService.onPlaylistLoaded(playlistFinal);
                    }
                } else if (!this.loader.isCancelled()) {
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
     * Writing the status to preferences lets the static is... helpers read it from other
     * components; commit writes synchronously on the worker thread before the matching broadcast
     * goes out.
     */
    private void setStatus(PlaylistStatus statusValue) {
        this.status = statusValue;
        saveStatusToPrefs("STATUS", statusValue);
    }

    /**
     * Each missing input, whether a null playlist, a null filename or an empty filename, stops the
     * save before any loader is made and ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error;

        error = playlistToSave == null ? true : false;
        if (error == false) {
            error = filename == null ? true : false;
            if (error == false) {
                error = "".equals(filename) ? true : false;
            }
        }

        if (error == false) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with one that wraps the playlist to write, which is
            // why onDestroy skips cancelling the loader while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();

                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The status sent is whatever setStatus last stored, so callers set the failure status before
     * calling this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static slot is filled before the broadcast is sent, so a receiver can call
            // getLoadedPlaylist as soon as it is notified.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so receivers can tell a stale playlist from a missing file or a read
        // error.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This overwrites the loaded playlist with the expanded one, so later SAVE and EXPAND
            // requests work on the expanded version.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * These helpers read the stored status rather than a live instance, so they report the last
     * status written even when no service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Used to build the action names, so the broadcast actions and requested actions share this
     * prefix while the extra keys use their own literal prefix.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev278432.app416902.Radio83211.PlaylistManager.";
    }

    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one in saveStatusToPrefs.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string is always an enum name written by saveStatusToPrefs, so
                // valueOf can map it back; the default given to getString is not reached because
                // contains was checked just before.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Uses the same preferences file name and is called with the same "STATUS" key that
     * getStoredStatus reads.
     */
    private void saveStatusToPrefs(String saveKey, PlaylistStatus saveStatus) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83211.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor;

        if (prefs != null) {
            prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(saveKey, saveStatus.name());
                prefEditor.commit();
            }
        }
    }
}
