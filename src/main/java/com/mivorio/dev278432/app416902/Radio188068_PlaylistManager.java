/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can query progress through the
 * static helpers without binding to the service. A loaded or expanded playlist is kept in a static
 * field, and AudioService is told about it before the broadcast goes out. A cancel request arrives
 * through onStartCommand on the main thread and sets volatile flags that the worker checks after
 * each long step.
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

public class Radio188068_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.";

    // Actions this IntentService can perform
    static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.action.";

    /**
     * Requests handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so it can
     * reach a request that is already running.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app416902.Radio188068.PlaylistManager.broadcast.";
    /**
     * Outcomes are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them; each carries CATEGORY_DEFAULT and, depending on the case, filename, playlist id or
     * status extras.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Defines some IntentService EXTRA ids
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";
    /**
     * The same keys are used on incoming requests and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
     */
    private static final int MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;

    /**
     * SharedPreferences file that holds the last status under PREFS_STATUS, so the value outlives
     * this service instance.
     */
    private static final String PREFS = "com.mivorio.dev278432.app416902.Radio188068.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Used when a LOAD intent has no max-age extra, so a cached playlist older than one day is
     * reported as STALE.
     */
    static final int DEFAULT_MAX_AGE_MILLISECS = MILLISECS_IN_A_DAY;

    /**
     * Static so getCurrentPlaylist and later EXPAND or SAVE requests can still read it after this
     * service instance is destroyed. It is written on the worker thread and read from other
     * classes.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL request. The load and expand branches check it after their long-running
     * step.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status. broadcastError reads it for its status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a Context can call
     * it even when no service instance exists.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored string goes through valueOf, so
     * it has to be a constant name, which is what saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio188068_PlaylistManager() {
        super("Radio188068_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here rather than in a field initializer because the service Context is attached
        // only after construction.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked CANCELLED when the service goes away, unless
        // the status is SAVING, so a file write in progress can complete. A live expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Don't cancel the loader while it's saving
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL takes effect while an earlier request is still being handled. The intent is still
     * passed to super, so CANCEL also reaches onHandleIntent, which ignores it.
     */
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
                // stopSelf leads to onDestroy, which cancels anything still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // buildLoadIntent stores 0, which loadPlaylist treats as no age limit. An intent
                // without the extra gets the one-day default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns. A cancel made during the load takes priority
                    // over any result, and the status becomes CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent callbackIntent = new Intent();
                                callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                callbackIntent.putExtra(EXTRA_FILENAME, filename);
                                callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(callbackIntent);
                            }
                        } else {
                            // The status extra tells receivers why nothing was returned: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent callbackIntent = new Intent();
                            callbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            callbackIntent.putExtra(EXTRA_STATUS, status.name());
                            callbackIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(callbackIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created. The error
                    // broadcast then carries ERROR_LOADING and, if it is not null, the filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the rest of this branch works on a single
                // playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id names a string array resource. expandPlaylist reads all four of
                    // them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than the empty
                    // string. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist = expandPlaylist(playlist,
                            filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent callbackIntent = new Intent();
                            callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(callbackIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then SAVED or an error for the file.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Creates a new loader for each call and keeps it in the field so a cancel can reach it.
     * Example: with the one-day default and a timestamp 36 hours old, loadAge is 129,600,000,
     * which is over 86,400,000, so the status becomes STALE and null is returned. A timestamp
     * later than now gives a negative loadAge, which is also STALE. Only a FRESH playlist is
     * returned and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus status;
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long loadAge = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillis)) {
                        ret = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return ret;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return ret;
    }

    /**
     * Copies id, title, folder, image URL, author and category into a new expander, which builds
     * the result from the four string arrays. The expander is kept in the field so a cancel or
     * onDestroy can stop it.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist ret = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.folder = playlist.folder;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    playlistExpander.author = playlist.author;
                    playlistExpander.category = playlist.category;
                    ret = playlistExpander.expand(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return ret;
    }

    /**
     * Wraps the playlist in a loader to write it to the file. Only success returns early, with
     * SAVED. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Call this before broadcastError, because that method takes its status extra from the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String status, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(status, value.name());
                // commit blocks the worker thread until the value is written to disk.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent callbackIntent = new Intent();
        callbackIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * The filename and playlist id extras are added only when they are not null, so a receiver has
     * to allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent callbackIntent = new Intent();
        callbackIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            callbackIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(callbackIntent);
    }

    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio188068_PlaylistManager.class);
        // Set the filename and max age
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a cached copy of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

}
