/*
 * Runs playlist load, expand and save jobs as a background IntentService and reports each outcome
 * through local broadcasts and a status string kept in shared preferences. Callers send LOAD,
 * EXPAND, SAVE or CANCEL actions. onHandleIntent runs the first three one at a time on the worker
 * thread, while CANCEL is handled in onStartCommand so it can reach a job that is already running.
 * A load stores its result in a static playlist field that later EXPAND and SAVE jobs read, so a
 * successful LOAD has to come first. Each state change goes through setStatus, which sets the
 * volatile field and commits the same value to preferences, where the static helpers read it back
 * for other components.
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

public class Radio87540_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives this service instance: callers read it through
     * getLoadedPlaylist, and EXPAND and SAVE jobs take their input from it.
     */
    private static Playlist loadedPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel. Load and save jobs both reuse this field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value last committed to preferences. The broadcasts read it, so setStatus has to
     * run before broadcastError or a not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. Nothing in this class clears it, so it stays set for the rest
     * of this instance's life and makes later LOAD and EXPAND jobs report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Action strings that onHandleIntent and onStartCommand compare against with equals().
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.action.CANCEL";

    /**
     * Private extras read from incoming intents. The public ones below are also put on outgoing
     * broadcasts for receivers to read.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each job ends with one of these local broadcasts. BROADCAST_ERROR carries EXTRA_STATUS
     * naming the failure or cancellation state.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preferences file that holds the persisted status under STATUS_KEY.
     */
    private static String PREFERENCES_NAME =
                "com.mivorio.dev278432.app416902.Radio87540.PlaylistManager";
    private static String STATUS_KEY = "STATUS";

    /**
     * Builds a LOAD intent whose zero max age disables the staleness check, because loadPlaylist
     * only compares ages when the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Radio87540_PlaylistManager.class);
        serviceIntent.putExtra(Radio87540_PlaylistManager.EXTRA_FILENAME, filename);
        // Force load intent to ignore maximum age
        serviceIntent.putExtra(Radio87540_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns the loaded playlist only when the status ends as FRESH. Every other outcome returns
     * null and leaves STALE, NOT_FOUND or ERROR_LOADING in status; a cancelled load returns null
     * with status still LOADING. The onHandleIntent caller tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Captured before load() so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load leaves the status untouched; a failed one sets ERROR_LOADING
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example with the one-day default of 86,400,000 ms: a timestamp two days old
                    // gives an age of 172,800,000, which exceeds the limit, so the status is STALE
                    // and null is returned. A timestamp later than now gives a negative age and is
                    // also treated as STALE.
                    long dateMillisecs = playlistLoader.timestamp;
                    long ageMillisecs = now - dateMillisecs;
                    if ((maxAgeMillisecs > 0) &&
                            ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist with
                        // setLoadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (!playlistLoader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status so components outside this service can check progress. Returns
     * UNKNOWN when the preferences object is null or no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                com.mivorio.dev278432.app416902.Radio87540_PlaylistManager.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(
                        preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gives PREFERENCES_NAME followed by a dot, for building key names in the same namespace.
     */
    public static String getPreferencesPrefix()
    {
        return PREFERENCES_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist newPlaylist)
    {
        loadedPlaylist = newPlaylist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These three helpers all read the persisted status, not the instance field, so they work
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    public Radio87540_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio87540_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts stay inside the app's process. The field must be set here because every
        // broadcast path in onHandleIntent uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save also runs through playlistLoader, so while the status is SAVING the loader is
        // left alone and the save can finish. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null)
        {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier job is still busy on the worker thread. Other actions pass straight
     * to the superclass, which queues them for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Covers the gap before a loader or expander exists. onHandleIntent checks this
                // flag after the load and before the expander is built.
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents are still queued as well, but onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day in milliseconds. Intents from createLoadIntent override
                // it with zero, which turns the age check off.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three signs of cancellation ends as CANCELLED_LOADING: the service
                    // flag, a loader marked cancelled, or an expander still in the field from an
                    // earlier EXPAND in this instance that reports cancelled.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlistLoader != null && playlistLoader.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null)
                    {
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Radio87540_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getLoadedPlaylist get the new one.
                            setLoadedPlaylist(newPlaylist);
                            broadcastIntent.putExtra(
                                    Radio87540_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(
                                    Radio87540_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Radio87540_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                Radio87540_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                                Radio87540_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename skips loading altogether. A null name is simply
                    // left off the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND needs a playlist from an earlier LOAD. Without one it falls through to
                // ERROR_EXPANDING with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null)
                {
                    // Kept in a local so the error and cancel broadcasts below can name the source
                    // playlist.
                    String originalPlaylistId = originalPlaylist.id;
                    // Each resource id names a string array that supplies one parallel list for
                    // the expander. A missing extra defaults to 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even if the flag was sent. A null
                    // filename keeps the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ("".equals(filename)) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any expander is created, so a CANCEL that arrived earlier
                    // stops the job before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] filenames =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Metadata the expander's constructor does not take is copied
                                // across so the expanded playlist keeps it.
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.category = originalPlaylist.category;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expand() was running: onStartCommand or
                    // onDestroy called cancel() on this same expander.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // AudioService hears of the expansion before setLoadedPlaylist and the
                        // broadcast below.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which is also
                        // published through setLoadedPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Radio87540_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(
                                    Radio87540_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on this worker thread right after the expanded
                            // broadcast, so receivers see EXPANDED and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is currently in the static field. If nothing was loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Ends in SAVED with a saved broadcast only when save() returns without an IOException. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        boolean saved = false;
        if (playlistToSave != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy's SAVING check applies to this loader while the
            // save runs.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (saved)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Radio87540_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio87540_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes in as EXTRA_STATUS, so callers set it first. A null filename or id is left
     * out rather than sent as an empty extra.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Radio87540_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio87540_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(Radio87540_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(Radio87540_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each change is written to the field and to preferences in one step, so the static query
     * helpers and the broadcasts agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPreference(STATUS_KEY, newStatus);
    }

    private void saveStatusPreference(String key, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences(
                com.mivorio.dev278432.app416902.Radio87540_PlaylistManager.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously on this thread, so the new status is in
                // preferences before any broadcast that follows is sent.
                editor.commit();
            }
        }
    }
}
