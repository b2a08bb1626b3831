/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in this process through local broadcasts. Every state
 * change goes through setStatus, which updates a volatile field and also commits it to private
 * SharedPreferences, so the static getStatus helpers can read it without a service instance. A
 * successful load or expand replaces the static currentPlaylist, which later expand and save
 * requests then read. A cancel request is intercepted in onStartCommand on the main thread, where
 * it flags the loader and expander that the worker checks after each step.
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

public class Radio83193_PlaylistManager extends IntentService {

    /**
     * Returns the common prefix shared by the ACTION_ and BROADCAST_ constants below; the EXTRA_
     * keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.";
    }

    /**
     * Intent extra keys, read from incoming requests in onHandleIntent and attached to outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Used when a LOAD intent carries no max-age extra; a file older than this is reported as
     * STALE rather than loaded.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS =
            86400000L; // 24 hours

    /**
     * Preference key and preference file name under which setStatus stores the enum name that
     * getStatus reads back.
     */
    static final String STATUS = "STATUS";
    static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83193.PlaylistManager";

    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expand, and read by the EXPAND and SAVE branches.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand, and nothing in this class clears it, so it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.
     *
     */
    public Radio83193_PlaylistManager() {
        super("Radio83193_PlaylistManager");
    }

    /**
     * A max age of zero makes loadPlaylist skip the age check, so the file is accepted however old
     * its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio83193_PlaylistManager.ACTION_LOAD, null, context, Radio83193_PlaylistManager.class);
        intent.putExtra(Radio83193_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio83193_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // set age to zero to force load
        return intent;
    }

    /**
     * Returns a playlist only when it is fresh, leaving the status FRESH; it returns null for
     * stale, failed, missing or cancelled loads, and each of these except cancellation also
     * records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open leaves the status unchanged and returns null. A failed open
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time is taken before load runs, so the age is measured from the start of
                    // the load. For example, with the 86400000 default and a timestamp 1000 ms
                    // older, age is 1000 and the file is FRESH, while a future timestamp gives a
                    // negative age and STALE.
                    long age = time - loader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // stores it or broadcasts it.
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
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
     * from save also reaches the error broadcast, because only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced, so a later cancel or onDestroy acts on this saving
            // loader; onDestroy relies on the SAVING status to leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change is written through to preferences, so other components calling getStatus
     * see the same value as this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio83193_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status instead of the instance field, so any context can call it; it
     * returns UNKNOWN when nothing has been stored yet. Enum valueOf throws on a stored string
     * that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(Radio83193_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio83193_PlaylistManager.STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Radio83193_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status once and compares it against the listed
     * states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, so the status is on disk before
                // the next step and its broadcast.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio83193_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio83193_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status is attached, so receivers can tell which operation failed and how; the
     * filename and id are added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio83193_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio83193_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio83193_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio83193_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, which the framework makes available by calling
        // onCreate before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never interrupted here, so a file write can finish, while an expander
        // still running is always cancelled.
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
        long maxAgeMillis;
        Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any input is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so even a playlist that did load
                    // is then discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio83193_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on this successful path; failed
                            // or cancelled loads keep the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio83193_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio83193_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell these cases apart.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio83193_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio83193_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio83193_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename fails at once, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field for the rest of the branch; the static
                // field itself is replaced only after a successful expand.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    Resources res = null;
                    String filename = null;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    boolean saveAfterExpanding = false;
                    String currentPlaylistId = currentPlaylist.id;
                    // Resource IDs default to 0 when the extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename that is not empty; a null filename
                    // passes this check, but savePlaylist then records ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrived before expansion began ends the request here, with no
                    // expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            res = getResources();
                            if (res != null) {
                                // The expander starts from the current playlist's id, title and
                                // settings, so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.category = currentPlaylist.category;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, so a cancelled expand is
                    // never stored or broadcast as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio83193_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared current playlist, which a
                            // later SAVE request writes.
                            Radio83193_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio83193_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the final stored status
                        // becomes SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever playlist is currently shared; if none has been loaded or
                // expanded, savePlaylist records ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, before it is queued, so a cancel
        // reaches work already running on the worker thread. The intent is still passed to super
        // and queued, but onHandleIntent does nothing for the CANCEL action.
        if (intent != null && Radio83193_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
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
}
