/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the loaded
 * playlist with tracks from string-array resources, and saving it back to a file. Each job records
 * its progress as a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static readStatus helpers. Each job reports its result as a
 * local broadcast carrying the file name, playlist id or status. A successful load or expand
 * replaces the static loadedPlaylist, which the expand and save jobs then read. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the running loader or expander,
 * and the worker checks those flags afterwards.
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

public class Radio90857_PlaylistManager extends IntentService {
    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on in onStartCommand
     * so it can reach a job that is already running.
     */
    private final static String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.action.CANCEL";
    private final static String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    /**
     * Every broadcast action shares this prefix and is sent through LocalBroadcastManager, so only
     * receivers in the same process get it.
     */
    private final static String BROADCAST_PREFIX = "com.mivorio.dev278432.app416902.Radio90857.PlaylistManager.broadcast.";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * A value of zero or less disables the freshness check in loadPlaylist; when the extra is
     * absent the load uses one day.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the string arrays the expand job reads; each must name an existing array,
     * since the default 0 is not a valid resource id and getStringArray would throw.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file holding the persisted status under PREF_STATUS; readStatus and saveStatus
     * both open it by this exact name.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev278432.app416902.Radio90857.PlaylistManager";

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and by static callers; replaced after a successful load or expand
     * and by setLoadedPlaylist, and read as the input of the expand and save jobs.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it once set.
     */
    private volatile boolean cancelled = false;

    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can mark the running
     * load or save as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio90857_PlaylistManager() {
        super("Radio90857_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the file is accepted however old its timestamp is, unlike an
     * intent without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, c, Radio90857_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open was cancelled or
     * failed. A cancelled open sets no status and leaves the one the caller set, while a failed
     * open sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel arriving during load can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Load playlist if it is still fresh
                long now = System.currentTimeMillis();
                // now is taken before load, so the age counts from the start of the load rather
                // than its end.
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before now gives
                    // STALE; a timestamp in the future gives a negative age, also STALE unless the
                    // check is disabled.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Every path that does not save ends at ERROR_SAVING plus an error broadcast: a null playlist,
     * a null or empty file name, or an IOException. The success path returns early to skip it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set first so onDestroy leaves this loader alone instead of marking it
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds the status extras of later broadcasts, and the preferences copy serves the
     * static readers; commit writes synchronously, so a reader polling right after sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String dataName, PlaylistStatus data) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(dataName, data.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the status as it stands now, so callers set the failure status before calling; a
     * null file name or id is left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast here finds it set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Latest status set on this instance; volatile because onDestroy reads it on the main thread
     * while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * IntentService and lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write can finish; the expander is
        // cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in the order they were
        // started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports it even
                // while the file is still being read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 is 86,400,000 ms, one day, used only when the extra is absent.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist localPl = loadPlaylist(fileName, maxAge);
                    // Any cancel signal wins over a result: the service flag, the loader state, or
                    // an expander on this instance that was cancelled.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (localPl != null) {
                        if (localPl != null) {
                            Intent eventIntent = new Intent();
                            eventIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is set before sending, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = localPl;
                            eventIntent.putExtra(EXTRA_FILENAME, fileName);
                            eventIntent.putExtra(EXTRA_PLAYLIST_ID, localPl.id);
                            broadcastManager.sendBroadcast(eventIntent);
                        }
                    } else {
                        Intent eventIntent = new Intent();
                        eventIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why loading stopped: STALE, NOT_FOUND or ERROR_LOADING.
                        eventIntent.putExtra(EXTRA_STATUS, status.name());
                        eventIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(eventIntent);
                    }
                } else {
                    // A null or empty name loads nothing; broadcastError then omits the file name
                    // if it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a concurrent setLoadedPlaylist cannot
                // swap the playlist during expansion.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist localExpandedPl = null;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test, so save can be true; savePlaylist
                    // then rejects the null and reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This is the only check of the service flag in the expand path; once
                    // expansion starts, cancellation is seen through the expander's own flag
                    // below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expanded playlist keeps the current id, title, description,
                                // image URL, author and category, and takes its tracks from the
                                // four arrays.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(currentPlaylist.id,
                                                currentPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] files =
                                            res.getStringArray(filesResId);
                                    final String[] titles =
                                            res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            res.getStringArray(descriptionsResId);
                                    final String[] types =
                                            res.getStringArray(typesResId);
                                    playlistExpander
                                            .description = currentPlaylist.description;
                                    playlistExpander
                                            .imageUrl = currentPlaylist.imageUrl;
                                    playlistExpander
                                            .author = currentPlaylist.author;
                                    playlistExpander
                                            .category = currentPlaylist.category;
                                    final Playlist pl =
                                            playlistExpander.expand(files, titles, descriptions, types).build();
                                    localExpandedPl = pl;
                                }
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (localExpandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // loadedPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(localExpandedPl);
                        if (localExpandedPl != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers get only the id and fetch the playlist through
                            // getLoadedPlaylist.
                            loadedPlaylist = localExpandedPl;
                            i.putExtra(EXTRA_PLAYLIST_ID, localExpandedPl.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs after the broadcast and moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING, so EXPANDED is not the final status when
                        // save is true.
                        if (save) {
                            savePlaylist(localExpandedPl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment; if nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelled using a separate call to onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so it can stop a job the
            // worker is still running; once queued, the same intent later does nothing in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any expander still pending
                // or running, and the loader too unless the status is SAVING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
