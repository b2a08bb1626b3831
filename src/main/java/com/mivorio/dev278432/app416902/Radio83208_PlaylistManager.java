/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every status change is written both to
 * a field and to shared preferences under the key "STATUS", so the static queries such as
 * isExpanding can read it from any context. The static currentPlaylist is shared state: LOAD and
 * EXPAND replace it on success, while SAVE and EXPAND read it, so those two need a prior load,
 * expand or setCurrentPlaylist. CANCEL is intercepted in onStartCommand on the main thread and
 * sets flags that the worker checks after its load or expand returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio83208_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches LOAD, EXPAND and SAVE; CANCEL acts in onStartCommand instead.
     */
    static public final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.action.LOAD";
    static public final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.action.SAVE";
    static public final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.action.EXPAND";
    static public final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.action.CANCEL";
    /**
     * Shared across every instance in the process; written only on a successful load or expand and
     * by setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING =  "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Carries a PlaylistStatus constant name, read from the status field at broadcast time.
     */
    static public final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process get it.
     */
    static public final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.ERROR";
    static public final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day; used only when a LOAD intent has no max-age extra.
     */
    static private final long DEFAULT_PLAYLIST_MAX_AGE_MS = 1000L*60*60*24;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so later loads or expands handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent job objects so that onStartCommand and onDestroy can cancel them from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio83208_PlaylistManager() {
        super("Radio83208_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a constant name would
     * make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one saveStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio83208_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The preference file name plus a trailing dot; nothing in this class uses it.
     */
    static public String getPreferencePrefix() {
        return "com.mivorio.dev278432.app416902.Radio83208.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they report the last value any instance wrote, whether
     * or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because the broadcast helpers use this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Perform any last minute cleanup that needs to be done
        // when the service is destroyed like interrupting or
        // cancelling.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind queued work.
            if(ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag
                cancelled = true;

                // Mark the loader as cancelled if it exists.
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Attempt to cancel the expander if it exists.
                if(expander != null) {
                    expander.cancel();
                }

                // Stops the service regardless of start IDs, which leads to onDestroy and its
                // cancellation of the loader and expander.
                stopSelf();
            }
        }

        // The superclass queues the intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so an invalid request records
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MS);
                // A null filename produces an error broadcast with no filename extra; an empty one
                // includes "".
                if(filename != null && !"".equals(filename)) {
                    handleActionLoad(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Callers must supply all four string-array resource ids, because
                // handleActionExpand reads each one.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false, so a save
                // requested with no filename fails later in savePlaylist with ERROR_SAVING.
                boolean doSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                handleActionExpand(filesResId, trackTypesResId, titlesResId, descriptionsResId, filename, doSave);
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; null leads to ERROR_SAVING.
                handleActionSave(filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException, and each case
     * leaves a different status. Only success sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Captured before the load, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancel without failure returns null and leaves the status at LOADING;
                // handleActionLoad then records CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - loader.timestamp;
                // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age
                // exceeds maxAge and the playlist is STALE. A timestamp in the future gives a
                // negative age and is also STALE. A maxAge of 0 or less skips the check.
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    // The saved playlist is stale: report STALE and return null.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before handleActionLoad checks for cancellation
                // or sends any broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Update the playlist status
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts within this instance; the preference serves readStatus
        // elsewhere.
        this.status = status;
        saveStatus("STATUS", status);

    }

    // Save the value associated with the key in the status preferences
    private void saveStatus(String keyName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83208.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(keyName, value.name());
                // commit writes synchronously, which is acceptable because this runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra about the status
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported without ever entering SAVING.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader with the saving one lets onDestroy's SAVING check skip it, so the
        // save is not marked cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(String filename, long maxAge) {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation wins over a loaded playlist: the result is discarded and currentPlaylist is
        // kept, even though loadPlaylist may already have notified AudioService. The expander
        // checked here may belong to an earlier expand in this instance.
        if(cancelled
            || (loader!= null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if(playlist != null) {
            if(playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful, uncancelled load.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
            // ERROR_LOADING or, after a cancelled loader, still LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handle action SAVE in the current instance's background thread
     * with the currentPlaylist as the playlist to be saved and the
     * provided parameters.
     */
    private void handleActionSave(String filename) {
        savePlaylist(currentPlaylist, filename);
    }

    /**
     * Handle action EXPAND in the current instance's background thread
     * with the currentPlaylist as the playlist to be expanded and the
     * provided parameters.
     */
    private void handleActionExpand(int filesResId, int trackTypesResId, int titlesResId, int descriptionsResId,
                                    String saveFilename, boolean doSave) {
        Playlist playlist = null;
        // Takes a snapshot so the id stays available for error broadcasts even if currentPlaylist
        // changes during the expand.
        Playlist whichPlaylist = currentPlaylist;
        String originalPlaylistId = null;
        if(whichPlaylist != null) {
            originalPlaylistId = whichPlaylist.id;
            // A cancel received earlier stops the job before any resources are read.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, whichPlaylist.id);
                return;
            } else if(whichPlaylist != null) {
                Resources resources = getResources();
                if(resources != null) {
                    expander = new Playlist.PlaylistExpander(whichPlaylist.id, whichPlaylist.title);
                    if(expander != null) {
                        String[] audioFileNames = resources.getStringArray(filesResId);
                        String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                        String[] titleStrings = resources.getStringArray(titlesResId);
                        String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                        expander.author = whichPlaylist.author;
                        expander.imageUrl = whichPlaylist.imageUrl;
                        expander.description = whichPlaylist.description;
                        expander.category = whichPlaylist.category;
                        // The arrays are passed in the order files, titles, descriptions, track
                        // types, which differs from the order of the intent extras.
                        playlist = expander.expand(audioFileNames, titleStrings, descriptionStrings, trackTypeStrings).build();
                    }
                }
            }

            // Cancellation is checked before the null test, so a cancelled expand reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the broadcast and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(playlist);
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs on the same thread, so the persisted status goes from EXPANDED to
                // SAVING and ends at SAVED or ERROR_SAVING.
                if(doSave) {
                    savePlaylist(playlist, saveFilename);
                }
            }
        } else {
            // Nothing to expand: no current playlist has been set.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }
}
