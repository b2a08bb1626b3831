/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the action suffix appended to getActionPrefix(). A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so they work on
 * whatever the last load, expansion or setCurrentPlaylist left there. Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences, where the static
 * isExpanding-style helpers read it. Results go out as local broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR). A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets flags the worker checks after loading or
 * expanding.
 */
package com.mivorio.dev278432.app416902;

import static com.mivorio.dev278432.app416902.PlaylistStatus.*;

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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio83230_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load, save or expand request replaces the previous instance.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static because an IntentService instance is destroyed once its queue empties; this keeps the
     * playlist available to a later EXPAND or SAVE handled by a new instance.
     */
    private static Playlist currentPlaylist;

    public Radio83230_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Radio83230_PlaylistManager");
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build them the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app416902.Radio83230.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so any file that reads without
     * failure counts as fresh; an intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio83230_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once; when it is null the error broadcast
            // carries no FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked only after loading returns, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist was read, and that playlist is not stored.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING; the
            // STATUS extra lets receivers tell them apart.
            if (playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so a receiver of PLAYLIST_LOADED can fetch it through
                // getCurrentPlaylist and match it by the PLAYLIST_ID extra.
                currentPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(EXPANDING);
            // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
            // partway through the expansion.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourcePlaylistId = sourcePlaylist.id;
            // All four ids default to 0, which getStringArray cannot resolve and rejects with
            // Resources.NotFoundException, so callers must supply every array resource.
            final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
            // Saving needs both the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null
            // filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean savePlaylist = !"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            final Playlist playlist;
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist == null) {
                playlist = null;
            } else {
                final Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // The expander takes the source playlist's id and folder, and its image,
                    // category, description and title are copied from the source below, so the
                    // expanded playlist keeps the source metadata while its tracks come from the
                    // resource arrays.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                    if (playlistExpander == null) {
                        playlist = null;
                    } else {
                        // The four arrays are passed to expand in files, titles, descriptions,
                        // types order.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descs = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(trackTypesResId);
                        playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.title = sourcePlaylist.title;
                        playlist = playlistExpander.expand(files, titles, descs, types).build();
                    }
                }
            }
            // The expander can be cancelled from the main thread during expand; in that
            // case its result is dropped even if it is non-null.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(EXPANDED);
                // AudioService is told about the expanded playlist before the broadcast goes out
                // and before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // Saving runs after the EXPANDED broadcast on the same worker thread, so the
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist, savePlaylistFilename);
                    }
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running on the worker; the CANCEL intent itself still reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The loader is cancelled by setting its state directly and the expander through
                // cancel(); onHandleIntent sees either through isCancelled once their work
                // returns.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() asks the system to end the service, after which onDestroy cancels any
                // loader or expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file reads without failure and is young enough; otherwise
     * it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
     * if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist loadedPlaylist = null;
        try {
            // Taken before load so the time spent reading the file is not counted in the
            // playlist's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                final long lastModifiedDelta = now - playlistLoader.timestamp;
                // With maxAge one day (86,400,000 ms) and a timestamp 90,000,000 ms before now,
                // the delta exceeds the limit and the status is STALE; a timestamp in the future
                // gives a negative delta and is also STALE; a max age of 0 or less disables the
                // test.
                final boolean isOlderThanMaxAgeMillisecs = maxAgeMillisecs > 0L && (lastModifiedDelta < 0 || lastModifiedDelta > maxAgeMillisecs);
                if (isOlderThanMaxAgeMillisecs) {
                    setStatus(STALE);
                } else {
                    loadedPlaylist = playlistLoader.getPlaylist(Radio83230_PlaylistManager.this);
                    setStatus(FRESH);
                    // AudioService learns of the loaded playlist here, before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } else if (!playlistLoader.isCancelled()) {
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader that replaces playlistLoader; onDestroy leaves the loader
     * alone while the status is SAVING, so a save in progress is not cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra carries whatever setStatus stored last, so callers set the failure status
     * first; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the status persisted by any instance and returns UNKNOWN when none is stored; a stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = loadStatus(context);
        return playlistStatus == LOADING || playlistStatus == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = loadStatus(context);
        return playlistStatus == SAVING || playlistStatus == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress and it is still running or
        // pending.
        if (status != SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit() in putStatus writes synchronously on the calling thread, so a loadStatus call made
     * after setStatus returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83230.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the last loaded or expanded playlist, or whatever setCurrentPlaylist stored; it
     * stays null until one of these runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio83230_PlaylistManager.currentPlaylist = playlist;
    }

}
