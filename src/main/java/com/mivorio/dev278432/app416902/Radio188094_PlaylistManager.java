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
 * An IntentService subclass for handling creating playlists asynchronously.
 * This service handles the following actions
 * <ul>
 * <li>
 * {@link #ACTION_LOAD} This asynchronously loads a playlist from a file in the apps internal
 * storage. Its possible to specify an age. If you do, then if the file is older than this age
 * it is considered stale and not loaded.
 * </li>
 * <li>
 * {@link #ACTION_EXPAND} This asynchronously expands the current playlist with the tracks
 * listed in string array resources, optionally saving the result afterwards.
 * </li>
 * <li>
 * {@link #ACTION_SAVE} This asynchronously saves a playlist to a file in the apps internal
 * storage.
 * </li>
 * <li>
 * {@link #ACTION_CANCEL} This cancels all running operations.
 * </li>
 * </ul>
 * <p/>
 * This service broadcasts the following actions
 * <ul>
 * <li>
 * {@link #BROADCAST_PLAYLIST_LOADED} When a playlist has been loaded.
 * </li>
 * <li>
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} When a playlist is not loaded. This could happen if:
 * <ul>
 * <li>
 * There is no file.
 * </li>
 * <li>
 * The file is corrupt.
 * </li>
 * <li>
 * The file is older than the requested age.
 * </li>
 * </ul>
 * </li>
 * <li>
 * {@link #BROADCAST_PLAYLIST_EXPANDED} When a playlist has been expanded.
 * </li>
 * <li>
 * {@link #BROADCAST_PLAYLIST_SAVED} When a playlist is saved.
 * </li>
 * <li>
 * {@link #BROADCAST_ERROR} There was an error.
 * </li>
 * </ul>
 * You can use the {@link #getStatus} static method to obtain the
 * current status of the service.
 */
public class Radio188094_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and, with a dot, as the prefix of every action
     * and broadcast; the extras use a different prefix.
     */
    private static final String PREFS_KEY = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager";
    private LocalBroadcastManager broadcastManager;

    /**
     * The status is persisted under this key so the static getStatus can read it without a service
     * instance.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Action to load a playlist
     */
    private static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.action.LOAD";

    /**
     * Action to expand a playlist
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist
     */
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.action.SAVE";

    /**
     * Action to say playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Action to say playlist not loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to say playlist has been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to say playlist saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action to say there was an error
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.broadcast.ERROR";

    /**
     * Action to cancel all actions
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio188094.PlaylistManager.action.CANCEL";

    /**
     * Default age in milliseconds for a still valid playlist
     */
    protected static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24 ; // 1 day.

    /**
     * Constant for the max age parameter
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Constant for the filename parameter
     */
    protected static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";

    /**
     * Constant for the playlist ID parameter
     */
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Constant for the playlist status parameter
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

    /**
     * Constants for the ids of the string array resources used when expanding
     */
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Create a load intent
     *
     * @param context Context
     * @param filename Filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio188094_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, so a load built here never ends as STALE;
        // without this extra the one day default would apply.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return i;
    }

    /**
     * Prefix of the actions and broadcasts of this service
     */
    public static String getPrefix() {
        // Matches the actions and broadcasts only; the EXTRA_ keys do not start with this prefix.
        return PREFS_KEY+".";
    }

    /**
     * Constructor
     */
    public Radio188094_PlaylistManager() {
        super("Radio188094_PlaylistManager");
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            String statusPref = preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusPref);
        }
        return result;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel
     * without an exception the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                PlaylistStatus newStatus = PlaylistStatus.FRESH;
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    // Example: max age 86,400,000 ms (one day) and a file modified 25 hours ago
                    // gives age 90,000,000, so STALE. A negative age, from a timestamp in the
                    // future, is also stale unless the check is off.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                    setStatus(newStatus);
                    // AudioService is told only about fresh playlists.
                    if (newStatus == PlaylistStatus.FRESH) {
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // This catch must stay before IOException, which it extends, or it becomes
                // unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            // Status is set before broadcastError, which copies the current status into
            // EXTRA_STATUS.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePreference(STATUS_PREF_KEY, status);
    }

    private void savePreference(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the write is done; that is acceptable because setStatus is
                // only called from the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling this, since it is read here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading and also as saving, because an expand may save afterwards.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled on destroy; only loads are cut short.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked; an invalid request then moves the
                // status on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, because a cancel from the main thread can
                    // land while loading is in progress.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful load
                                // that was not cancelled.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Gives receivers the reason: NOT_FOUND, STALE, ERROR_LOADING, or
                            // LOADING when the loader was cancelled without an exception.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always works on the shared current playlist; when there is none, the
                // error carries no id.
                Playlist source = getCurrentPlaylist();
                if (source != null) {
                    Playlist playlist = null;
                    String expandingPlaylistId = source.id;
                    // All four ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null one does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] fileList = resources.getStringArray(fileListResId);
                                String[] titleList = resources.getStringArray(titleListResId);
                                String[] descriptionList = resources.getStringArray(descriptionListResId);
                                String[] typeList = resources.getStringArray(trackTypeListResId);
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.category = source.category;
                                playlist = expander.expand(fileList, titleList, descriptionList, typeList).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a cancelled expansion is never
                    // published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the shared playlist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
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
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs before the intent is queued, so the cancel reaches the
                // running job at once instead of waiting behind it. The flag is never cleared on
                // this instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
