/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a stored playlist, checks its age
 * and, when fresh, keeps it in the static currentPlaylist. Expand builds a new playlist from
 * resource string arrays plus that current playlist's metadata, then may save it. Save writes
 * whatever playlist is current. Every status change is written to SharedPreferences, so other
 * components can query progress through the static helpers. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets volatile flags that the worker checks between
 * steps.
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

public class Radio83218_PlaylistManager extends IntentService {
    /**
     * Each ACTION_ and BROADCAST_ string in this class starts with this prefix, which
     * getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.";
    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by the
     * static getStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager";

    static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.action.LOAD";

    // Additional extra values expected for ACTION_LOAD.
    static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    /**
     * Long value; zero or negative turns off the expiry check in loadPlaylist. createLoadIntent
     * sends 0, and an intent without this extra gets one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra value returned with the loaded and expanded broadcasts and with errors.
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

    // Extra value returned with the error and not-loaded broadcasts.
    static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

    // Additional extra values expected for ACTION_EXPAND.
    static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.action.EXPAND";
    /**
     * String-array resource ids; each of these four defaults to 0 when the extra is absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Additional extra value expected for ACTION_SAVE.
    static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.action.SAVE";

    // Used to cancel loading/expanding.
    static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.action.CANCEL";

    // Result broadcasts.
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart, along
     * with EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Error during any action.
    static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; set by a fresh load, a successful expand or
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, and cancelled from the main thread in onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;

    /** Creates a new instance. */
    public Radio83218_PlaylistManager() {
        super("Radio83218_PlaylistManager");
    }

    /**
     * A max age of 0 means the loaded playlist is never treated as expired.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83218_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds and it is not expired; every other outcome
     * returns null and leaves the reason in status. Only the fresh path notifies AudioService.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask == null) {
            return null;
        }
        Playlist playlist = null;

        try {
            // Read the stored playlist and check if it is expired.
            long currentTimeMillis = System.currentTimeMillis();
            // The clock is read before this call, so the time spent reading does not add to the
            // computed age.
            playlistTask.load(this, playlistFilename);
            // A cancelled read leaves the status as the caller set it and returns null. A failed
            // read sets ERROR_LOADING and returns null.
            if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
                long playlistAgeInMillis = currentTimeMillis - playlistTask.timestamp;
                // With maxAgeMillis 86,400,000 and a timestamp 100,000,000 ms before now, the age
                // exceeds the limit and the playlist is STALE. A timestamp in the future gives a
                // negative age, which also counts as expired.
                boolean expired = (maxAgeMillis > 0) && (playlistAgeInMillis < 0 || playlistAgeInMillis > maxAgeMillis);
                if (!expired) {
                    playlist = playlistTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistTask.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException catch, because FileNotFoundException is
            // a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the last stored status, or UNKNOWN if none was ever stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * Lets callers supply the playlist that a later expand or save will use, without running a
     * load first.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, a null or empty filename, or an IOException during the write all end in
     * ERROR_SAVING with an error broadcast. Success ends in SAVED with a saved broadcast. The
     * playlist is wrapped in a PlaylistLoader to use its save method.
     */
    private void savePlaylist(Playlist currentPlaylist, String playlistFilename) {
        if (currentPlaylist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistTask = new Playlist.PlaylistLoader(currentPlaylist);
            if (playlistTask == null) {
                return;
            }
            try {
                playlistTask.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and when the save catch block falls through.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(playlistFilename, null);
    }

    /**
     * Keeps the field and the stored copy in step. broadcastError reads the field, so this must
     * run before any error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call from elsewhere sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field. Extras whose values are null are left out rather than
     * sent as null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * These three helpers read the stored status, which keeps its last value after the service
     * stops; nothing here resets it on destroy.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; onCreate runs before the first intent reaches
        // onHandleIntent.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING. Otherwise it, and any pending or running
        // expander, is marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistTask != null
                && (playlistTask.isPending() || playlistTask.isRunning())) {
            playlistTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

                // Cancellation is checked after the read and overrides the loaded and not-loaded
                // outcomes, so currentPlaylist is not replaced.
                if (cancelled || (playlistTask != null && playlistTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Null covers STALE, NOT_FOUND and both ERROR_LOADING paths; all of them get this
                // broadcast rather than BROADCAST_ERROR.
                if (playlist == null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcaster.sendBroadcast(outIntent);
                    return;
                }

                if (playlist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a fresh load replaces the shared current playlist.
                    currentPlaylist = playlist;
                    outIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(outIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local snapshot of the static field, so its id and metadata stay consistent even
                // if the field is reassigned during the expand.
                final Playlist currentPlaylist = Radio83218_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                // With a missing id the value is 0, and getStringArray throws
                // Resources.NotFoundException for it.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameForSavedExpandedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so saving can still be requested;
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filenameForSavedExpandedPlaylist)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a CANCEL that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expandTask != null) {
                            String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Only the track lists come from resources; the description, author,
                            // image and category are copied from the current playlist.
                            expandTask.description = currentPlaylist.description;
                            expandTask.author = currentPlaylist.author;
                            expandTask.imageUrl = currentPlaylist.imageUrl;
                            expandTask.category = currentPlaylist.category;

                            playlist = expandTask.expand(playlistFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the expansion discards the result, so currentPlaylist is left
                // unchanged.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Return the expanded playlist to the caller.
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later ACTION_SAVE writes the expanded
                    // version.
                    Radio83218_PlaylistManager.currentPlaylist = playlist;
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(outIntent);
                }

                if (saveAfterExpanding) {
                    // Status then goes from EXPANDED to SAVING and ends in SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filenameForSavedExpandedPlaylist);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // If the filename is missing or empty, or there is no current playlist,
                // savePlaylist goes straight from this SAVING to ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the worker's
        // flags while an earlier intent is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistTask != null) {
                    playlistTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the tasks again. The CANCEL intent is
                // still passed to super and queued, where onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
