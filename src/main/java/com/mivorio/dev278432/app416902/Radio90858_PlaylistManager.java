/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus both in the volatile status field and in private shared preferences, so the
 * static helpers such as readStatus and isLoadingOrExpanding can report progress without a
 * reference to the service. A successful load or expand replaces the static currentPlaylist, which
 * a later EXPAND or SAVE then works on, so EXPAND needs a prior load or a setCurrentPlaylist call.
 * CANCEL is handled in onStartCommand on the main thread: it flags the current loader or expander
 * and stops the service.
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

public class Radio90858_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; in this class it is replaced only after a
     * successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so later LOAD and EXPAND requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it, so no broadcast may be
     * sent before onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * this value, so the matching status must be set before either broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Returns the playlist only when the file loads without failure or cancellation and is recent
     * enough; any other outcome returns null, with the reason left in status. A maxAgeMillis of
     * zero or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        Radio90858_PlaylistManager playlistManager = this;
        // Each load gets a new loader, kept in the field so that onStartCommand and onDestroy can
        // mark it cancelled while load is still running.
        playlistManager.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null){
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // If the loader reports cancelled without throwing, the method returns null and
                // leaves the status as it was, which is LOADING when called from onHandleIntent.
                // A failure reported without throwing sets ERROR_LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a file timestamp two hours old, age
                    // is 7200000 and the playlist is FRESH; a timestamp 25 hours old, or one later
                    // than the current time (negative age), gives STALE.
                    long age = currentTimeMillis - this.playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the new playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(playlistStatus);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the same preferences file and key that writeStatusPref writes, and returns UNKNOWN
     * when no status is stored; valueOf throws IllegalArgumentException if the stored string is
     * not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so loads started this
     * way accept a file of any age; when that extra is absent, onHandleIntent falls back to
     * 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.LOAD",
                null, context, Radio90858_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.";
    }

    /**
     * This check and the two below read the persisted status, not a live service, so they report
     * the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null list, or a null or empty name, gives ERROR_SAVING and an error broadcast carrying the
     * name as given. Otherwise the list is wrapped in a loader and written out, and SAVED and
     * PLAYLIST_SAVED follow only when save returns without an IOException.
     */
    private void savePlaylist(Playlist list, String save_name)
    {
        Radio90858_PlaylistManager playlistManager = this;
        if (list == null || save_name == null || "".equals(save_name)) {
            playlistManager.setStatus(PlaylistStatus.ERROR_SAVING);
            playlistManager.broadcastError(save_name, null);
            return;
        }
        playlistManager.setStatus(PlaylistStatus.SAVING);
        playlistManager.playlistLoader = new Playlist.PlaylistLoader(list);
        if (playlistManager.playlistLoader == null) {
            return;
        }
        try {
            playlistManager.playlistLoader.save(playlistManager, save_name);
            playlistManager.setStatus(PlaylistStatus.SAVED);
            playlistManager.broadcastPlaylistSaved(save_name);
        } catch (IOException e) {
            e.printStackTrace();
            playlistManager.setStatus(PlaylistStatus.ERROR_SAVING);
            playlistManager.broadcastError(save_name, null);
        }
    }
    /**
     * Carries the current status name, so callers must set the failure status first; filename and
     * id are added only when non-null, so load and save errors carry the filename and expand
     * errors the playlist id.
     */
    private void broadcastError(String filename, String playlistUid) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistUid != null) {
            intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistUid);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
        // them.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy()
    {
        Radio90858_PlaylistManager playlistManager = this;
        // A loader is not marked cancelled while status is SAVING, because a save also runs
        // through playlistLoader; a pending or running loader in any other case gets the same
        // CANCELLED state that onStartCommand sets.
        if (playlistManager.status != PlaylistStatus.SAVING && playlistManager.playlistLoader != null) {
            if (playlistManager.playlistLoader.isPending() || playlistManager.playlistLoader.isRunning()) {
                playlistManager.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistManager.playlistExpander != null && (playlistManager.playlistExpander.isPending() || playlistManager.playlistExpander.isRunning())) {
            playlistManager.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates both the field and the persisted copy. commit writes synchronously on the worker
     * thread, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        writeStatusPref("STATUS", playlistStatus);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    public Radio90858_PlaylistManager() {
        super("Radio90858_PlaylistManager");
    }
    /**
     * Dispatches on the action. Each branch first sets its in-progress status (LOADING, EXPANDING
     * or SAVING) and then broadcasts the outcome; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String saveFilename;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        boolean save_after;

        String filename;
        long maxAgeMillis;

        if (intent != null) {
            String intent_action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.LOAD".equals(intent_action)) {

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing filename fails here, before loadPlaylist creates a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // if we reach here, filename isn't null
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a CANCEL that arrives during the load
                // replaces whatever status loadPlaylist set and drops any loaded playlist. An
                // expander left cancelled by an earlier EXPAND on this instance also counts.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {

                    // the playlist load was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // else playlist == null
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;

            } else if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.EXPAND".equals(intent_action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds at this moment, not on a playlist
                // named in the intent.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist;
                    String playlistId = sourcePlaylist.id;
                    saveFilename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                    // Each id must name a string-array resource; the four arrays are read from
                    // resources and passed to expand together.
                    filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // An empty filename turns saving off, but a missing one does not; with the
                    // flag true, savePlaylist then receives a null name and reports ERROR_SAVING.
                    save_after = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        expandedPlaylist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built from the source playlist's id and title, and
                            // then takes its description, image URL, author and category.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked after expand returns, so a CANCEL during expansion
                    // gives CANCELLED_EXPANDING even when expandedPlaylist is non-null.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save_after) {
                            // The save runs after PLAYLIST_EXPANDED is sent, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFilename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            } else if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.SAVE".equals(intent_action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME"));
                return;

            } else if ("com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.CANCEL".equals(intent_action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * CANCEL is handled here on the main thread because onHandleIntent takes queued intents one
     * after another, so a CANCEL queued behind a running load or expand would be seen only after
     * that work finished. The intent is still passed to super, which queues it, and onHandleIntent
     * then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Radio90858_PlaylistManager playlistManager;

        if (intent != null &&
                "com.mivorio.dev278432.app416902.Radio90858.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            playlistManager = this;
            playlistManager.cancelled = true;
            if (playlistManager.playlistLoader != null) {
                playlistManager.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistManager.playlistExpander != null) {
                playlistManager.playlistExpander.cancel();
            }
            playlistManager.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
