/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, for four
 * actions: load a playlist file, expand the current playlist from string-array resources, save it
 * to a file, and cancel. Each step records a PlaylistStatus both in the volatile field and in a
 * private SharedPreferences file, so the static helpers can report progress to other components.
 * Results go out as local broadcasts. Load and expand replace the static currentPlaylist when they
 * succeed, and expand and save work on it, so a load has to come first. Cancel is handled on the
 * main thread in onStartCommand, which flags the running loader or expander; the worker checks
 * those flags once the task returns.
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
 * An {@link android.app.IntentService} subclass for managing audio playlists in a background thread.
 */
public class Radio240407_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names start with this prefix, and the preferences file name is the same
     * prefix without its trailing dot. The extra keys use their own literal namespace.
     */
    public static String getPrefix() { return "com.mivorio.dev278432.app416902.Radio240407.PlaylistManager."; }

    // Intent actions
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Works on currentPlaylist and reads four string-array resource ids from the EXTRA_*_RES_ID
     * extras, plus an optional file name and save flag.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * Acted on in onStartCommand, before the intent reaches the worker queue.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Intent extras
    public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns the age check off. Example: with 3600000 and a file whose
     * loader timestamp is two hours before the request, the load ends as STALE and no playlist is
     * returned.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS, and also the file name or the playlist id when the failing step knew
     * one.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Has to match the literal "STATUS" that readStatus looks up, or the static helpers would
     * always see UNKNOWN.
     */
    private final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences. broadcastError and the NOT_LOADED broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these tasks from the main thread while
     * the worker may still be using them.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Radio240407_PlaylistManager() {
        super("Radio240407_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a load started this way accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio240407_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel
     * without an exception, status stays as the caller set it (LOADING); a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {

            try {
                // Taken before the load, so the age is measured from when the request started.
                long curTime = System.currentTimeMillis();
                loadTask.load(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = curTime - loadTask.timestamp;
                    // A negative age, meaning a timestamp after curTime, counts as stale whenever
                    // an age limit is set. Example: maxAge 86400000 and age 90000000 sets STALE
                    // and returns null.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends its own broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loadTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a ContextWrapper can query it, including
     * when the service is not running. Returns UNKNOWN when the key is absent. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored by the time setStatus
                // returns to the worker.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers report the last persisted status, not whether a worker is running at this
     * moment.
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

    /**
     * A null or empty file name, or a null playlist, ends in ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the playlist is wrapped in a loader stored in loadTask,
     * so a cancel arriving during the save flags that loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
        }
        else {
            // Repeated here because the expand path calls this method without ACTION_SAVE having
            // set SAVING first.
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {

                try {
                    loadTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName,null);
                }
            }
        }
    }

    /**
     * Updates the field first, so a broadcast sent right after this call carries the new status in
     * memory and in preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads status when it sends, so callers must call setStatus before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this instance being set here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so teardown does not flag a write in progress.
        // Otherwise the loader is cancelled by setting its state directly, while the expander uses
        // cancel().
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.isPending() || loadTask.isRunning()) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String playlistId;
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the file name is checked, so an empty name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is missing; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //1day
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                else {
                    playlist = loadPlaylist(fileName, maxAge);
                }

                // Checked after the load returns, so a cancel that arrives while loading reports
                // CANCELLED_LOADING even if a playlist was read, and currentPlaylist keeps its old
                // value.
                if (cancelled ||
                    (loadTask != null && loadTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from the status: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Snapshot of the shared playlist, so the expansion works from one consistent
                // original.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    playlistId = origPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name forces the save flag off. A null name with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources res;
                    // An earlier cancel stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    else if (origPlaylist != null) {
                        res = getResources();
                        if (res != null) {

                            // The new expander starts from the original id and title, and the
                            // lines below copy the remaining metadata across.
                            expandTask = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                expandTask.description = origPlaylist.description;
                                expandTask.imageUrl = origPlaylist.imageUrl;
                                expandTask.author = origPlaylist.author;
                                expandTask.category = origPlaylist.category;
                                newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that came in while expand ran wins over any result it produced.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only after AudioService has been told
                            // and just before the broadcast, so receivers that call
                            // getCurrentPlaylist see the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist validates the current playlist and file name, and reports any
                // failure itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches a load or expansion
     * already running on the worker instead of waiting in the queue behind it. The cancel intent
     * is still handed to super, so it is queued and later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null){
                    expandTask.cancel();
                }
                // Asks the service to stop. If it is destroyed, onDestroy cancels any pending or
                // running tasks again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
