/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand. Every status change goes to a
 * volatile field and is also written to SharedPreferences, so the static getStatus and isX helpers
 * can read it from any ContextWrapper. A loaded or expanded playlist replaces the static
 * currentPlaylist, is passed to AudioService and is announced through LocalBroadcastManager.
 * Failures send an ERROR broadcast carrying the current status name. Expanding works on
 * currentPlaylist, so a load or setCurrentPlaylist must come first.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist management tasks.
 */
public class Radio83181_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status; getPrefsName returns it with a
     * trailing dot.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83181.PlaylistManager";
    /**
     * Key whose value is a PlaylistStatus name written by saveStatus and read back by getStatus.
     */
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_BASE = "com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.action.";

    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";

    /**
     * Creates an intent that can be used to start action Load. If the service is already performing a task this action will be queued.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit component intent, so it is delivered only to this service and queued behind any
        // running task.
        Intent retval = new Intent(ACTION_LOAD, null, context, Radio83181_PlaylistManager.class);
        retval.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist skip its age check, so a file of any age is accepted;
        // without this extra onHandleIntent would fall back to 24 hours.
        retval.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return retval;
    }

    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    /**
     * The loader and expander fields are volatile because onStartCommand and onDestroy run on the
     * main thread and cancel them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true by a CANCEL intent on the main thread and read by the worker before and after
     * expanding and after loading.
     */
    private volatile boolean cancelled;

    /**
     * Each new instance starts at UNKNOWN, while the copy in preferences keeps the last status
     * written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio83181_PlaylistManager() {
        super("Radio83181_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefsName() {
        // Return the PlaylistManager's name prefix.

        return PREFS_NAME + ".";
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Return the status of the PlaylistManager.

        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // Only names written by saveStatus are stored, so valueOf maps them back to the same
            // constant; a missing key yields UNKNOWN.
            retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    /**
     * Returns the loaded playlist only when the load finished without cancel or failure and is
     * fresh enough, and otherwise returns null with the status explaining why. For example, with
     * maxAge 86,400,000 and a file timestamp 90,000,000 ms before now, age exceeds maxAge, so
     * STALE is set and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Load the specified playlist.

        Playlist retval = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load sets no status here and returns null; a failed one sets
                // ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = (now - playlistLoader.timestamp);
                    // A negative age, meaning a timestamp after now, is also treated as stale
                    // unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        retval = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(retval);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Return whether or not we're currently expanding a playlist.

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Return whether or not we're currently loading or expanding a playlist.

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Return whether or not we're currently saving or expanding a playlist.

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if we are loading and exit.

        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // Cancellation is signalled by writing the loader's state directly.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written before any check, so readers see it even when the request
                // then fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this run on the same playlist even if currentPlaylist is
                // replaced meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The intent must carry valid string-array resource ids; the default 0 is not
                    // one, and getStringArray throws Resources.NotFoundException for an unknown
                    // id.
                    int filesId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Only an empty string disables saving here; a null file name still reads the
                    // save flag, and savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request without
                    // touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expanded playlist takes its image, category, author and
                                // description from the current playlist.
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expand() is checked before success, so a cancelled
                    // expansion is never announced as EXPANDED.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist;
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs afterwards on the same worker thread, moving the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                Playlist newPlaylist = null;
                // When the extra is absent the default max age is 24 * 60 * 60 * 1000 = 86,400,000
                // ms, one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    newPlaylist = loadPlaylist(fileName, maxAge);
                    // Any of the three cancel sources counts, including an expander left from an
                    // earlier expand in this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
                            broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when nothing was loaded and nothing was cancelled. The status
                        // extra then separates STALE, NOT_FOUND and ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra holds whatever loadPlaylist last set.
                        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name fails before any loading is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                // The current playlist is saved; when it is null, savePlaylist sets ERROR_SAVING
                // and broadcasts the error.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches running
        // work at once instead of waiting behind it.
        final String action = intent == null ? null : intent.getAction();
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a running loader or expander
            // again.
            stopSelf();
        }

        // Every intent, CANCEL included, is still handed to IntentService for queuing; a queued
        // CANCEL does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String fileName, String playlistId) {
        // Broadcast the playlist error.

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra reports the status at call time, so callers set the status before
        // broadcasting.
        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String fileName) {
        // Broadcast that the playlist was saved.

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83181.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // An invalid argument and an IOException both leave saved false, so each ends in
        // ERROR_SAVING and an error broadcast.
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field means a later cancel would target this save
            // loader, which onDestroy avoids while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // Save the PlaylistStatus.

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Set the PlaylistManager status.

        this.status = status;
        // The in-memory status is updated first, so broadcasts that read the field match what is
        // persisted.
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Lets other code provide the playlist that an EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
