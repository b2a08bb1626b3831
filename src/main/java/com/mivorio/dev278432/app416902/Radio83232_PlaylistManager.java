/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * persists a status string in shared preferences, and reports each outcome as a local broadcast.
 * onHandleIntent dispatches on the intent action: load goes through loadPlaylist and its age
 * check, expand builds a new playlist from the static lastPlaylist plus four string-array
 * resources, and save writes lastPlaylist to a file. lastPlaylist is shared state that outlives a
 * service instance and is replaced by successful load and expand broadcasts. Cancel is handled on
 * the main thread in onStartCommand, which sets flags that the worker thread checks after each
 * step.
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

public class Radio83232_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the status that setStatus also stores in preferences; volatile because
     * onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Replaced on every loadPlaylist and savePlaylist call; onStartCommand and onDestroy read it
     * from the main thread to cancel the current job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // true if a cancel request has been made
    private volatile boolean cancelled;

    /**
     * Input for the expand and save actions; set by the loaded and expanded broadcasts and by
     * setLastPlaylist. It is static, so it survives the service stopping itself when its queue
     * empties.
     */
    private static Playlist lastPlaylist;

    private static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.action.SAVE";
	
	// stop any loading or expanding operations
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

    /**
     * 86,400,000 ms, used only when a load intent carries no EXTRA_MAX_AGE.
     */
    static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L; // if the loaded playlist is more than 1 day old, it is stale

    /**
     * Every action and broadcast name above starts with this prefix; the extra keys use a
     * different one.
     */
    public static String actionPrefix() {
        return "com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.";
    }

    /**
     * Creates an intent to start this service with the {@link #ACTION_LOAD} action.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Radio83232_PlaylistManager.ACTION_LOAD, null, context, Radio83232_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which runs only for
        // positive values, so the file loads whatever its age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Radio83232_PlaylistManager() {
        super("Radio83232_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is stored before the work starts, so isLoading in other components
                // reports true during the load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day if the extra is absent; intents from createLoadIntent
                // always carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING)
                        // travels with this broadcast as the reason.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so that a concurrent setLastPlaylist cannot swap the source
                // partway through.
                Playlist source = lastPlaylist;
                if (source != null) {
                    String sourceId = source.id;
                    // Defaults to 0 when the extra is absent, and 0 is never a valid resource ID,
                    // so callers must supply all four IDs.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while expand runs.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String rawFiles[] = res.getStringArray(files);
                                String rawTitles[] = res.getStringArray(titles);
                                String rawDescriptions[] = res.getStringArray(descriptions);
                                String rawTrackTypes[] = res.getStringArray(trackTypes);

                                // inherit some properties from the source
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUrl = source.imageUrl;
                                expander.category = source.category;

                                // The four arrays are passed as parallel lists to expand, and
                                // build produces the new playlist.
                                expanded = expander.expand(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel made from the main thread while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and receivers get the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        // Also makes the expanded playlist the new lastPlaylist, so a later SAVE
                        // writes it rather than the source.
                        broadcastPlaylistExpanded(source.id, expanded);
                        if (saveAfterExpanding) {
                            // Status then moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    return;
                }
                // Reached only when nothing has been loaded or set yet, so there is no playlist ID
                // to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = lastPlaylist;
                // Whatever lastPlaylist holds is saved; if it is null, the result is ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent runs the queue on the
        // worker. Handling cancel here lets it act at once instead of waiting behind the current
        // job. The intent still goes to super and is queued, where onHandleIntent ignores it.
        if (intent != null && Radio83232_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means the loader from an earlier load can no longer be reached
            // for cancelling.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Loads the playlist from the given file; returns null if it is older than maxAge
     * (when maxAge is positive) or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before loading. Example: with maxAge 86,400,000 and a stored
            // timestamp 90,000,000 ms before now, age exceeds maxAge and the result is STALE. A
            // timestamp after now gives a negative age, which is also treated as stale.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing status; onHandleIntent's cancel check
            // then reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist before onHandleIntent broadcasts it and sets
            // lastPlaylist.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Radio83232_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Reads the stored value, so any component can query it even when the service is not running;
     * returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs the stored string to be an enum constant name, which setStatus
            // guarantees by storing name().
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, since an expand may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * For a null playlist, neither lastPlaylist nor any broadcast is touched.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String sourcePlaylistId, Playlist expanded) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (expanded != null) {
            lastPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status is always included; filename and ID are added only when non-null, so load errors
     * carry the filename and expand errors carry the playlist ID.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }
}
