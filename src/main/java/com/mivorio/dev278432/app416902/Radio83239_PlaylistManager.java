/*
 * Runs playlist load, expand and save jobs, received as intents, on a background worker thread,
 * and reports each outcome through local broadcasts. Each job moves a status value through
 * setStatus, which keeps it in a field and also writes it to shared preferences, so the static
 * helpers such as isLoading can read it from other components. A loaded or expanded playlist is
 * passed to AudioService and then becomes the static currentPlaylist. The expand and save jobs
 * read currentPlaylist as their input, so a successful load or a setCurrentPlaylist call must come
 * first. A cancel intent takes effect in onStartCommand on the calling thread: it marks the loader
 * and expander cancelled, and the worker checks those marks after they return.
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
 * As an IntentService, it handles each intent that reaches onHandleIntent on one worker thread,
 * one at a time and in arrival order.
 */
public class Radio83239_PlaylistManager extends IntentService {
    /*** Preference keys ***/
    private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager";

    private static final String STATE_STATUS        = "STATUS";

    /*** Actions ***/
    protected static final String ACTION_LOAD   = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE   = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.action.CANCEL";

    /*** Broadcast actions ***/
    protected static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR               = "com.mivorio.dev278432.app416902.Radio83239.PlaylistManager.broadcast.ERROR";

    /*** Extras keys ***/
    protected static final String EXTRA_FILENAME                = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS                  = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four extras hold string-array resource ids that the expand job passes to
     * Resources.getStringArray.
     */
    protected static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Default max age in milliseconds, ie 24 hours */
    public static final long DEFAULT_MAX_AGE_MILLISECONDS = 24*60*60*1000;

    /**
     * Static, so the same playlist is seen by every instance of this service and by
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields,
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the stored status. The broadcast methods read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent, and nothing here resets it. While it is true, load and expand jobs
     * handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio83239_PlaylistManager() {
        super("Radio83239_PlaylistManager");
    }

    /**
     * Builds the intent that starts a load of the given file. A max age of 0 reaches loadPlaylist,
     * where maxAge <= 0 makes it accept the playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83239_PlaylistManager.class);
        intent.putExtra(Radio83239_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio83239_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // Load fresh, ie don't take max age into account
        return intent;
    }

    /**
     * Returns PREFS_NAME with a dot appended. getStatus and storeStatus open the file under
     * PREFS_NAME without the dot.
     */
    public static String getPreferencesName() {
        return PREFS_NAME+".";
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. After cancel,
     * status stays LOADING; after failure, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist parsedPlaylist = null;
        long when = 0;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the file is read, so the age is measured from when this call
                // started.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    when = playlistLoader.timestamp;
                    long age = now - when;

                    // A maxAge of 0 or less skips the age check. Otherwise the stored timestamp
                    // must lie between now and maxAge ago. Example: with the default maxAge of
                    // 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE, and a timestamp in
                    // the future gives a negative age, which is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        parsedPlaylist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before any broadcast. currentPlaylist is
                        // set later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(parsedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return parsedPlaylist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATE_STATUS)) {
                // A stored string that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the input for the expand and save jobs without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it, then broadcasts SAVED. On any failure
     * it broadcasts ERROR instead.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    // Returning here skips the shared error path below.
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or save throws
        // IOException. broadcastError then reports ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == getStatus(ctx);
    }

    /**
     * EXPANDING also counts as loading, and in isSaving as saving, because an expand job can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Updates the field before persisting, so broadcasts sent afterwards read the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATE_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast method relies on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any ongoing loading or expanding
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isRunning())) {
            // Skipped while SAVING, so a save in progress is not marked cancelled. The loader is
            // marked by setting its state field directly.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so other components see the
                // job as started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Treats the job as cancelled if the service flag is set, or if the loader or
                    // an expander left from an earlier job reports cancellation. In any of these
                    // cases a loaded playlist is dropped and no LOADED broadcast is sent.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename ends the job here without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on whatever playlist is current when the job starts. A null current
                // playlist goes to the final else branch.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId;

                if (playlistToExpand != null) {
                    boolean saveAfterExpanding = false;

                    playlistId = playlistToExpand.id;

                    // All four ids must name string-array resources. The default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for an id it can't find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only when the filename is not the empty string.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion work.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander for each job, seeded with the source id and title.
                            // The four metadata fields below are copied over so the expanded
                            // playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over any result it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist. currentPlaylist is replaced by it
                        // only inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // Runs after the broadcast, so currentPlaylist already holds the expanded
                        // playlist. savePlaylist then replaces EXPANDED with SAVING and then SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when there is no current playlist, so no playlist id can be
                    // reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. Setting it here marks
                // the job as saving even if those inputs are missing.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Passing every intent on, cancel included, lets IntentService queue it. onHandleIntent
        // then does nothing for a cancel intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlistToSave) {
        if (playlistToSave != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlistToSave;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the loaded broadcast, this one carries only the playlist id, not a filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlistToSave) {
        if (playlistToSave != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlistToSave;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
