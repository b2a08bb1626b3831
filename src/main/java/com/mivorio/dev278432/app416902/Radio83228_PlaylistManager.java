/*
 * The class runs playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through in-process LocalBroadcastManager broadcasts.
 * onStartCommand sees cancel requests on the main thread before they are queued, and flags the
 * live loader and expander; onHandleIntent checks those flags after each step. Each step's status
 * is kept in a volatile field and also written to SharedPreferences, so static helpers such as
 * readStatus can query it from other components. A loaded or expanded playlist is kept in a static
 * field that later expand and save requests read, so a successful load must come first.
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

/** An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 *
 * This service handles 4 commands coming in as Intents. They are:
 * {@link #ACTION_LOAD_PLAYLIST}, {@link #ACTION_EXPAND_PLAYLIST},
 * {@link #ACTION_SAVE_PLAYLIST} and {@link #ACTION_CANCEL_PLAYLIST}.
 * These should be self-explanatory.
 *
 * A newly loaded playlist broadcasts notification for any listeners.
 *
 * Similarly, a newly expanded playlist broadcasts notification too.
 *
 * Error conditions during a load, expand or save will also be
 * broadcast to listeners.
 */
public class Radio83228_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds only the last status, under STATUS_PREF; setStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFS_FILE =
            "com.mivorio.dev278432.app416902.Radio83228.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * The same text as BROADCAST_PREFIX, so getActionPrefix also prefixes the broadcast actions.
     */
    public static final String ACTION_PREFIX =
            "com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.";
    public static final String
            ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String
            ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String
            ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String
            ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev278432.app416902.Radio83228.PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than actions and broadcasts, without the Radio83228 segment,
     * so senders and listeners must use these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev278432.app416902.PlaylistManager.";
    private static final String
            BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String
            BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String
            BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String
            BROADCAST_ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";
    public static final String
            EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String
            EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String
            EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    public static final String
            EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String
            EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String
            EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String
            EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String
            EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A long; a value of 0 or less turns off the age check in loadPlaylist, while a missing extra
     * means one day.
     */
    public static final String
            EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader ran last: the load loader from loadPlaylist or the save loader from
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent on the main thread; the load and expand paths check it before
     * reporting a result.
     */
    private volatile boolean cancelled;
    /**
     * The last stage reached; broadcastError and broadcastPlaylistNotLoaded read it, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives one service instance, because each new request may be handled by a
     * fresh instance.
     */
    private static Playlist currentPlaylist;

    public Radio83228_PlaylistManager() {
        super("Radio83228_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist also stores its loader here, so skipping this block while SAVING keeps
            // a running save's loader from being marked cancelled.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this once per queued intent on a single worker thread, so load,
        // expand and save requests never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first so readStatus and isLoadingOrExpanding report the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty name fails at once with ERROR_LOADING; broadcastError then
                // leaves out a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrived through onStartCommand during the load wins over any
                // result, even a loaded playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns null without setting a status when its loader was
                // cancelled; this check turns that case into CANCELLED_LOADING.
                if (loader != null && loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The expander comes from an earlier expand request; if that one was cancelled,
                // this load is reported as cancelled too.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null here means STALE, NOT_FOUND or ERROR_LOADING, already set by loadPlaylist
                // and sent as EXTRA_STATUS.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist left by a prior load or expand; without one the
                // request ends with ERROR_EXPANDING and no ids.
                final Playlist origPlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    // All four ids must name string-array resources, since the default 0 names
                    // none and getStringArray throws Resources.NotFoundException for an unknown
                    // id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // An empty filename turns saving off; a missing one still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that a cancel from
                            // onStartCommand can reach it mid-run.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (expander != null) {
                                final String[] filenames =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descs =
                                        resources.getStringArray(descsResId);
                                final String[] tracktypes =
                                        resources.getStringArray(trackTypesResId);

                                // Add collections and/or items from original playlist.
                                expander.description = origPlaylist.description;
                                expander.imageUrl = origPlaylist.imageUrl;
                                expander.author = origPlaylist.author;
                                expander.category = origPlaylist.category;
                                // Add resource-based collections and items.

                                playlist = expander.expand(filenames, titles, descs, tracktypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel during expand discards the result even
                    // when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before listeners get the broadcast, and
                        // broadcastPlaylistExpanded makes the expanded playlist the current one,
                        // so a later expand builds on it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Saves the playlist in hand rather than reading it back through
                            // getCurrentPlaylist.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set before savePlaylist so that onDestroy sees SAVING and leaves the loader
                // alone.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                // A null playlist (nothing loaded yet) or a missing or empty filename ends as
                // ERROR_SAVING with an error broadcast.
                savePlaylist(playlist, filename);
            } else {
                if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                    // Nothing to do, we'll have already cancelled in onStartCommand.
                }
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and, if
     * maxAgeMillis > 0, the file is fresh; other paths return null with a status set, except a
     * cancel, which leaves the status to onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        final Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Timestamp
                final long loadStart = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // If a max age is provided, check if this timestamp is older
                // or newer than max age.
                if (maxAgeMillis > 0) {
                    final long loadedPlaylistTimestamp = loader.timestamp;
                    final long age = loadStart - loadedPlaylistTimestamp;
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the loaded broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; every failure, including an
     * IOException, falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field, so onDestroy relies on its SAVING check to
            // keep this loader from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks whichever loader is current as cancelled, whether it belongs to a load
                    // or a save.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // A cancel intent is still passed on and queued; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also stores the playlist as currentPlaylist, which is what lets a later expand or save
     * request find it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Keep the playlist so we can expand it later, if needed
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * The same bookkeeping as the loaded broadcast, but listeners get only the playlist id, not a
     * filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Keep the playlist so we can expand it later, if needed
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * EXTRA_STATUS carries the current status name, so the caller must set the failing status
     * first; a null filename or id is left out rather than sent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, this always puts EXTRA_FILENAME and uses the public
     * BROADCAST_PLAYLIST_NOT_LOADED action, so other classes can filter for it by name.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every status change goes through here so that the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference(STATUS_PREF, newStatus);
    }

    private void saveStatusPreference(String key, PlaylistStatus playlistStatus) {
        // Persist the status so it can be queried through readStatus().
        final SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(key, playlistStatus.name());
            // commit writes synchronously on the calling thread, so a readStatus call right after
            // sees the new value.
            editor.commit();
        }
    }

    /**
     * Builds an explicit intent for this service; starting it runs a load with no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio83228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means any age is accepted
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; any Activity or Service can pass itself
     * as the ContextWrapper.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF)) {
            // The stored text comes from PlaylistStatus.name(), so valueOf maps it back to the
            // same constant.
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * This check and the two after it read the stored status, not the field, so they work without
     * a live service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that expand and save requests will read, without sending any
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns ACTION_PREFIX, whose text also begins every broadcast action in this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
