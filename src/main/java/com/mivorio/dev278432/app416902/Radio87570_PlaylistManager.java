/*
 * Runs playlist work on a background IntentService queue: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist back to a file. Each action
 * records its progress as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so static helpers such as readStatus and isLoadingOrExpanding can answer from any
 * context without a service instance. Results go out as local broadcasts whose action names share
 * getActionPrefix. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests read. Cancellation arrives through onStartCommand, ahead of the queue,
 * and marks the active loader or expander.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87570_PlaylistManager extends IntentService {

        /**
         * Shared by every instance and by the static accessors. It is replaced on a successful
         * load or expand, or through setCurrentPlaylist, and it is the source that expand and save
         * requests read. While it is null, expand reports ERROR_EXPANDING and save reports
         * ERROR_SAVING.
         */
        private static Playlist currentPlaylist;

/**
 * Set by a cancel request on the main thread in onStartCommand and read on the worker thread in
 * onHandleIntent, hence volatile. Nothing in this class sets it back to false, so it holds for the
 * rest of this service instance.
 */
private volatile boolean cancelled;
/**
 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
 * broadcast send its name, so it must be set before they are called.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Created in onCreate, and every broadcast goes through it, so broadcasts reach only receivers
 * registered in this app's process.
 */
private android.support.v4.content.LocalBroadcastManager broadcaster;
/**
 * Holds the work in progress so that onStartCommand and onDestroy, running on the main thread, can
 * cancel it. Each load or save replaces the loader, and each expand replaces the expander.
 */
private volatile Playlist.PlaylistExpander expander;
        private volatile Playlist.PlaylistLoader loader;

        public Radio87570_PlaylistManager() {
                // The name labels the IntentService worker thread that runs onHandleIntent.
                super("Radio87570_PlaylistManager");
        }

        /**
         * Create an action to load a playlist from a specified file into memory
         *
         * @param context the context in which to create the intent
         * @param filename the filename from which to load the playlist
         * @return an intent to be issued via startService
         */
        static Intent createLoadIntent(Context context, String filename) {

                // The explicit component makes startService deliver this intent to this service,
                // where onHandleIntent dispatches on ACTION_LOAD.
                Intent intent = new Intent(ACTION_LOAD, null, context, Radio87570_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // we don't care how old the file happens to be
                intent.putExtra(Radio87570_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
                return intent;
        }

        /**
         * Returns the playlist only when the file loads, is neither cancelled nor failed, and
         * passes the age check; every other outcome returns null and leaves the reason in status.
         * A zero or negative maxAgeInMillisecs skips the age check. Example with the default of
         * 86,400,000 ms: a file stamped 90,000,000 ms ago is STALE, one stamped 3,600,000 ms ago
         * is FRESH, and one stamped in the future gives a negative age and is STALE too.
         */
        private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

                Playlist playlist = null;
                loader = new Playlist.PlaylistLoader();

                if (loader != null) {

                        try {

                                // Taken before loading, so the time spent reading the file also
                                // counts toward the file's age.
                                long now = System.currentTimeMillis();
                                loader.load(this, filename);

                                // nothing to hand back if the loader was cancelled or failed
                                if (loader.isCancelled() || loader.hasFailed()) {
                                        playlist = null;
                                        // A cancelled load leaves status as it was before the
                                        // call, which is LOADING when called from onHandleIntent;
                                        // the caller reports the cancellation itself.
                                        if (!loader.isCancelled()) {
                                                setStatus(PlaylistStatus.ERROR_LOADING);
                                        }
                                }

                                // check file isn't too old
                                // if millis < 0: no millis since 1970, aka time not been set - consider stale
                                else {

                                        long ageInMillisecs = now - loader.timestamp;

                                        if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 ||
                                                (ageInMillisecs > maxAgeInMillisecs))) {
                                                setStatus(PlaylistStatus.STALE);
                                                playlist = null;
                                        }

                                        // okay - load the playlist
                                        else {
                                                // The audio service is notified here, before
                                                // onHandleIntent stores the playlist as current and
                                                // broadcasts PLAYLIST_LOADED.
                                                playlist = loader.getPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                AudioService.onPlaylistLoaded(playlist);
                                        }
                                }
                        } catch (FileNotFoundException e) {
                                // A missing file is kept apart from other I/O errors, so receivers
                                // of PLAYLIST_NOT_LOADED can tell NOT_FOUND from ERROR_LOADING.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return playlist;
        }

        /**
         * Read the status last set (for startup)
         * @return the stored status, or UNKNOWN if none was stored
         */
        static PlaylistStatus readStatus(ContextWrapper c) {

                // Reads the same private preferences file and key that storeStatus writes, so the
                // result reflects the last setStatus of any instance, even after the service has
                // stopped. PlaylistStatus.valueOf throws IllegalArgumentException if the stored
                // string is not a constant name.
                PlaylistStatus status = PlaylistStatus.UNKNOWN;

                SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager",
                        MODE_PRIVATE);

                if (prefs != null && prefs.contains("STATUS")) {
                        status = PlaylistStatus.valueOf(
                                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                        );
                }

                return status;
        }

        /**
         * The prefix of the actions and broadcasts.
         */
        public static String getActionPrefix() {
                // Every ACTION_ constant and every broadcast action is built from this prefix. For
                // example, ACTION_LOAD is the prefix plus "action.LOAD", and a failure is sent as
                // the prefix plus "broadcast.ERROR".
                return "com.mivorio.dev278432.app416902.Radio87570.PlaylistManager.";
        }

/**
 * The maximum age of the playlist file in milliseconds
 */
private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
/**
 * The expansion action. Intent params are EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
 * EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING;
 */
private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        /**
         * The load action.
         */
        static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
/**
 * The cancel action. Intent params: none.
 */
static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
/**
 * The save action.
 */
static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

/**
 * Lets other components set the playlist that a later ACTION_EXPAND or ACTION_SAVE will use. Each
 * successful load or expand also overwrites it.
 */
static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio87570_PlaylistManager.currentPlaylist = currentPlaylist;
}

/**
 * Save the playlist to storage as a file
 *
 * @param playlist the playlist to save
 * @param filename the filename to save it to
 */
private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an error broadcast carrying the filename, if there is one.
        if (playlist != null && filename != null && !"".equals(filename)) {

                setStatus(PlaylistStatus.SAVING);
                // Assigning the field rather than a local lets a cancel in onStartCommand reach
                // this saver. onDestroy leaves it alone because status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                        try {
                                loader.save(this, filename);
                                setStatus(PlaylistStatus.SAVED);
                                // notify UI
                                broadcastSaved(filename);
                                return;
                        } catch (IOException e) {
                                // An I/O failure falls through to the ERROR_SAVING path below.
                                e.printStackTrace();
                        }
                } else {
                        return;
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // notify UI
        broadcastError(filename, null);
}

/**
 * Updates the field and persists the same value, so instance code and the static readers agree.
 * Every status change in this class goes through here.
 */
private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(SETTING_STATUS, status);
}

        private void broadcastSaved(String filename) {

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
        }

        private void storeStatus(String key, PlaylistStatus status) {

                SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio87570.PlaylistManager",
                        MODE_PRIVATE);

                if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                                editor.putString(key, status.name());
                                // commit writes synchronously on the worker thread, so a
                                // readStatus call made after setStatus returns sees the new value.
                                editor.commit();
                        }
                }
        }

        /**
         * Sends the current status with an optional filename and playlist id. Null arguments leave
         * those extras off rather than sending null values.
         */
        private void broadcastError(String filename, String playlistId) {

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) {
                        intent.putExtra(EXTRA_FILENAME, filename);
                }
                if (playlistId != null) {
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                }
                broadcaster.sendBroadcast(intent);
        }

        /**
         * @return the current (or last) playlist of Radio87570_PlaylistManager
         */
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        /**
         * Each check reads the persisted status rather than the status field, so it works without
         * a running service. A status left as LOADING, SAVING or EXPANDING by a stopped service
         * still counts.
         */
        static boolean isExpanding(ContextWrapper c) {
                return readStatus(c) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper c) {
                PlaylistStatus status = readStatus(c);
                return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper c) {
                PlaylistStatus status = readStatus(c);
                return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

        ////// LIFE CYCLE

        @Override
        public void onCreate() {
                super.onCreate();
                // onHandleIntent runs only after onCreate, so every broadcast method can rely on
                // this being set.
                broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

        @Override
public void onDestroy() {
        // While status is SAVING, the loader field holds a saver, which is left untouched.
        // Otherwise, a pending or running loader is marked CANCELLED by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
        }
        super.onDestroy();
}


        ////// ACTIONS

        @Override
protected void onHandleIntent(Intent intent) {

        Playlist playlist;

        if (intent != null) {

                final String action = intent.getAction();

                // load
                if (ACTION_LOAD.equals(action)) {

                        // Persisted before any work, so isLoadingOrExpanding reports true while
                        // the file is read.
                        setStatus(PlaylistStatus.LOADING);

                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Unlike createLoadIntent's intents, an intent without this extra gets a
                        // one-day limit.
                        long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                        // A missing or empty filename never reaches the loader and is reported as
                        // ERROR_LOADING.
                        if (filename != null && !"".equals(filename)) {
                                playlist = loadPlaylist(filename,
                                        maxAgeInMillisecs);
                        } else {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                broadcastError(filename, null);
                                return;
                        }

                        // abort
                        if (cancelled || ((loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled()))) {
                                // Cancellation wins even if a playlist was loaded, so the result
                                // is discarded and currentPlaylist is not replaced.
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                                return;
                        } else if (playlist == null) {
                                // not loaded
                                Intent notLoaded = new Intent();
                                notLoaded.setAction(getActionPrefix() +
                                        "broadcast.PLAYLIST_NOT_LOADED");
                                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                                // or still LOADING after a cancel that threw nothing.
                                notLoaded.putExtra(EXTRA_STATUS, status.name());
                                notLoaded.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(notLoaded);
                        } else {
                        // loaded
                        if (playlist != null) {
                                // loaded
                                Intent loaded = new Intent();
                                loaded.setAction(getActionPrefix() +
                                        "broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the shared playlist. It is set
                                // before the broadcast goes out, so receivers that call
                                // getCurrentPlaylist get it.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loaded);
                        }
                        }
                }

                // expand
                else if (ACTION_EXPAND.equals(action)) {

                        // Status is persisted as EXPANDING before currentPlaylist is read, so
                        // isExpanding is true even on the path that fails for a null playlist.
                        setStatus(PlaylistStatus.EXPANDING);
                        Playlist original = currentPlaylist;

                        if (original != null) {

                                String playlistId = original.id;

                                playlist = null;
                                // Each array is named by a resource id. A missing extra gives 0,
                                // and Resources.getStringArray throws Resources.NotFoundException
                                // for an id it cannot find.
                                int filesIndex = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                int titlesIndex = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                int descriptionsIndex = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                int trackTypesIndex = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // A null filename passes this check, so saving can still be
                                // requested and then ends in savePlaylist as ERROR_SAVING. An
                                // empty filename turns saving off.
                                boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);


                                // A cancel that arrived before this intent was handled stops
                                // expansion before any resources are read.
                                if (cancelled) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, original.id);
                                        return;
                                } else if (original != null) {
                                        Resources resources = getResources();
                                        if (resources != null) {
                                                // The expanded playlist is built from the original's
                                                // id, title and metadata plus the four arrays,
                                                // passed in the order files, titles, descriptions,
                                                // track types.
                                                expander = new Playlist.PlaylistExpander(original.id,
                                                        original.title);
                                                if (expander != null) {
                                                        String[] files = resources.getStringArray(filesIndex);
                                                        String[] titles = resources.getStringArray(titlesIndex);
                                                        String[] descriptions = resources.getStringArray(descriptionsIndex);
                                                        String[] trackTypeNames = resources.getStringArray(trackTypesIndex);
                                                        expander.description = original.description;
                                                        expander.author = original
                                                                .author;
                                                        expander.imageUrl = original.imageUrl;
                                                        expander.category = original.category;
                                                        playlist = expander.expand(
                                                                files, titles, descriptions, trackTypeNames
                                                        ).build();
                                                }
                                        }
                                }
                                // A cancelled expansion is reported under the original id and does
                                // not replace currentPlaylist.
                                if (expander != null && expander.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, playlistId);
                                } else {
                                        if (playlist != null) {
                                                // The audio service hears of the new playlist first;
                                                // then currentPlaylist is replaced and
                                                // PLAYLIST_EXPANDED is broadcast. Saving comes last
                                                // and writes the expanded playlist, not the
                                                // original.
                                                setStatus(PlaylistStatus.EXPANDED);
                                                AudioService.onPlaylistExpanded(playlist);
                                                if (playlist != null) {
                                                        Intent expanded = new Intent();
                                                        expanded.setAction(
                                                                getActionPrefix()
                                                                        .concat("broadcast.PLAYLIST_EXPANDED"));
                                                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                                        currentPlaylist = playlist;
                                                        expanded.putExtra(EXTRA_PLAYLIST_ID,
                                                                playlist.id);
                                                        broadcaster.sendBroadcast(expanded);
                                                }
                                                // save
                                                if (saveAfterExpanding) {
                                                        savePlaylist(playlist, filename);
                                                }
                                        } else {
                                                // Reached when resources were null or the expander
                                                // built no playlist.
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                        }
                                }
                        } else {
                                // With no current playlist there is no id to report, so both the
                                // filename and playlist id extras are left off.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, null);
                        }
                }

                // save
                else if (ACTION_SAVE.equals(action)) {

                        // SAVING is set here and again inside savePlaylist. A null currentPlaylist
                        // ends as ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        Playlist original = Radio87570_PlaylistManager.currentPlaylist;
                        savePlaylist(original, filename);
                }

                // cancel
                else if (ACTION_CANCEL.equals(action)) {
                        // handled in onStartCommand
                }
        }
}

        /**
         * Runs on the main thread when the intent arrives, before IntentService queues it, so a
         * cancel reaches work already running on the worker thread instead of waiting behind it.
         * The intent is still passed to super and later reaches onHandleIntent, where
         * ACTION_CANCEL does nothing.
         */
        @Override
public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

                final String action = intent.getAction();

                if (ACTION_CANCEL.equals(action)) {
                        this.cancelled = true;
                        if (loader != null) {
                                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                        }
                        if (expander != null) {
                                expander.cancel();
                        }
                        // Asks the system to stop the service; onDestroy then repeats the
                        // cancellation checks for anything still pending or running.
                        this.stopSelf();
                }
        }

        return super.onStartCommand(intent, flags, startId);
}

        /**
         * Carries PlaylistStatus.name() in error and not-loaded broadcasts; receivers can turn it
         * back into a status with PlaylistStatus.valueOf.
         */
        private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
        /**
         * The filename of the playlist.
         */
        public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
        /**
         * The playlist id of the playlist.
         */
        public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * Whether to save after expanding.
         */
        private static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        /**
         * The resource id of the filenames array for expanding.
         */
        private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
        /**
         * The resource id of the titles array for expanding, read with a default of 0.
         */
        private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
        /**
         * The resource id of the descriptions array for expanding.
         */
        private static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        /**
         * The resource id of the track type names array for expanding, read with a default of 0.
         */
        private static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * Preference key for the persisted status. readStatus uses the same literal "STATUS", so
         * the two must change together.
         */
        private static final String SETTING_STATUS = "STATUS";
}
