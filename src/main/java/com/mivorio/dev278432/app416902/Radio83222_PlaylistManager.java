/*
 * Loads, expands and saves playlists on an IntentService worker thread, and keeps the last loaded
 * or expanded playlist in a static field shared with the rest of the process. Each request is an
 * Intent whose action picks load, expand or save. Cancel requests are caught in onStartCommand on
 * the main thread and set flags that the worker checks after each step. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * methods can read progress without binding to the service. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. Expanding and saving work on the playlist
 * stored by an earlier load, expand or setCurrentPlaylist call, so one of those must come first.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio83222_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a single service instance. A successful load or expand writes it, as
     * does setCurrentPlaylist, and the expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev278432.app416902.Radio83222.PlaylistManager";

    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app416902.Radio83222.PlaylistManager."; //$NON-NLS-1$
    }

    /**
     * Load, save and expand are handled in onHandleIntent; cancel is intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR"; //$NON-NLS-1$
    // extras
    static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    /**
     * When this extra is absent, a load uses one day. Zero or a negative value turns the age check
     * off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

    private static final String STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and replace these objects.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and not cleared by any method here, so later load or expand
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value written to preferences; sendErrorBroadcast reads it, so callers set the
     * status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio83222_PlaylistManager() {
        super("Radio83222_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        final Intent i = new Intent(Radio83222_PlaylistManager.ACTION_LOAD, null, context, Radio83222_PlaylistManager.class);
        i.putExtra(Radio83222_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a file with any timestamp is accepted.
        i.putExtra(Radio83222_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, loader failure, missing file, I/O error or stale data. If the loader
     * reports cancelled, the status is left as the caller set it; if it failed, ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from when the
                // request began rather than from when reading finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // With the default one day (86,400,000 ms), a file saved 90,000,000 ms earlier
                    // gives an age above the limit and is STALE. A timestamp in the future gives a
                    // negative age and is also STALE unless the check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass; swapping them would make this catch
                // unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key was never written. Only enum
     * names are ever stored, but any other stored string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING. On
     * success the method returns early after the saved broadcast. An IOException falls through to
     * the same error path as bad input.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader means a cancel during the save marks this save loader.
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Each status change is kept in memory for this instance's broadcasts and in preferences for
     * the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Radio83222_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Radio83222_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, not a live instance. A status left by an instance
     * that ended mid-task still reads as in progress until a later request overwrites it.
     */
    static boolean isExpanding(ContextWrapper cw) {
        if (readStatus(cw) == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it has to be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we were being saved and our client asked us
        // to shut down, we have to keep going.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The loader is cancelled by writing its state field directly, which loadPlaylist
                // later sees through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation so that isLoadingOrExpanding reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns. It can come from the flag,
                    // from the loader, or from an expander left over from an earlier expand in
                    // this instance.
                    if (cancelled ||
                            (playlistLoader != null
                            && playlistLoader.isCancelled()) ||
                            (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // playlist loaded from file, tell the activity
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Radio83222_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // can fetch it at once through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            // just remember which playlist was loaded, and if it
                            // is expanded it'll be taken from here.
                            broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Radio83222_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first so that isExpanding and the combined checks report
                // true while the arrays are read.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Radio83222_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // A missing extra yields 0. That is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING after a successful expansion.
                final boolean saveAfterExpanding =
                        "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is built from the id and title, and the remaining metadata
                        // is copied onto it before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            expandedPlaylist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This check runs after expand returns, so a cancel that arrives from the main
                // thread during expansion is reported instead of the result.
                if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                    // expander was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it replaces
                    // currentPlaylist and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // playlist expanded, tell the frontend
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(Radio83222_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save
                        // request the final persisted status is not EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The id captured before expansion identifies which playlist failed.
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. The save writes whatever
                // playlist the last load, expand or setCurrentPlaylist stored.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Radio83222_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // tell what's loading and expanding that they're cancelled
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // Cancel intents are still passed on and queued, but onHandleIntent has no branch for that
        // action and ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
