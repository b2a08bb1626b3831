/*
 * IntentService that loads a playlist file, expands it with track data from string-array resources
 * and saves it, one queued intent at a time on its worker thread. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static getStatus and
 * is...() queries can read it from other components. Results go out as local broadcasts carrying
 * the filename, playlist ID or status name. The loaded or expanded playlist sits in a static field
 * shared across intents, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setLoadedPlaylist left there. Cancel intents are caught in onStartCommand, which sets a flag,
 * cancels the current loader and expander, and stops the service.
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

/**
 * Responsible for loading, expanding and saving playlists.
 */
public class Radio83213_PlaylistManager extends IntentService {

	/**
	 * Used for action and broadcast names only; the extra keys below are separate literals, so
	 * getPrefix() does not cover them.
	 */
	private static final String PREFIX = "com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83213.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Written on the worker thread by setStatus and read by onDestroy and by broadcasts; volatile
	 * so every thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A new loader or expander is stored here for each request so onStartCommand and onDestroy,
	 * running on the main thread, can cancel the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on a cancel intent, then checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which the IntentService ends once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

	public Radio83213_PlaylistManager() {
		super("Radio83213_PlaylistManager");
	}


	/**
	 * Sends a max age of 0, which turns off the staleness check; without this extra,
	 * onHandleIntent falls back to a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio83213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Loads the playlist. Called from onHandleIntent().
	 * @param filename the playlist filename.
	 * @param maxAgeMillisecs if the playlist is older than this, it is deemed "stale" and will not be returned.
	 * 0 disables the age check.
	 * @return the playlist, or null if it cannot be loaded, was cancelled or is stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the age is measured from the start of the request, not
				// from when reading finished.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the limit and the file is STALE; a timestamp in the future
					// gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
                ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the value of the SharedPreferences key "STATUS" (which is the playlist status).
	 * @param context the context.
	 * @return the value of the SharedPreferences key "STATUS", or PlaylistStatus.UNKNOWN if it doesn't exist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not
			// an enum name.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix of this service's actions and broadcasts.
	 * @return the prefix.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
	 * Saves the playlist to the given filename.
	 * @param playlist the playlist.
	 * @param filename the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips saving and drops to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast.
				return;
			} catch (final IOException ex) {
                ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() in saveStatusPref is synchronous, so the new status can be read from prefs as
		// soon as this returns.
		saveStatusPref("STATUS", status);
	}

	/**
	 * Broadcasts that a playlist was saved successfully.
	 * @param filename the name of the saved file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

    /**
     * The STATUS extra is the status at call time, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the loaded or expanded playlist, or null if none has been loaded or expanded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	/**
	 * Gets whether the playlist is currently being expanded.
	 * @return whether the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer reflects the last value written even after the
		// service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the playlist is currently being loaded or expanded.
	 * @return whether the playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the playlist is currently being saved or expanded.
	 * @return whether the playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Stops an expansion still running when the service is torn down.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
				// overrides it with 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Here the STATUS extra tells receivers why, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
	                else if (playlist != null) {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                    // Stored before the broadcast so receivers calling getLoadedPlaylist()
	                    // already see the new playlist.
	                    loadedPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the static playlist; if none was loaded, the request fails with
				// ERROR_EXPANDING and an error broadcast without IDs.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Callers must pass all four resource IDs; Resources.getStringArray throws
					// Resources.NotFoundException for an ID with no resource, such as the default
					// 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, and !"".equals(null) is true, so the save can
					// still run; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						expandedPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
					}
					// The expander may be cancelled from the main thread while expand() runs, so
					// its state is checked after it returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null) {
	                        final Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                        // Replacing the static playlist means a later SAVE intent writes the
	                        // expanded version.
	                        loadedPlaylist = expandedPlaylist;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                    // Saving follows the expanded broadcast, so the status moves from EXPANDED
	                    // to SAVING and then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here. Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Expands the playlist. Called from onHandleIntent().
	 * @param filesResId the string array resource with the track files.
	 * @param titlesResId the string array resource with the track titles.
	 * @param descriptionsResId the string array resource with the track descriptions.
	 * @param trackTypesResId the string array resource with the track types.
	 * @param loadedPlaylist the playlist to expand.
	 * @return the expanded playlist, or null if it cannot be expanded.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist loadedPlaylist) {
		Playlist expandedPlaylist = null;
		if (loadedPlaylist != null) {
			Resources res = getResources();
			if (res != null) {
				// Kept in the field before expanding so a cancel intent or onDestroy can stop it
				// midway.
				expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
				if (expander != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					// Metadata is copied from the loaded playlist so the built playlist keeps it;
					// only the tracks come from the resource arrays.
					expander.description = loadedPlaylist.description;
					expander.imageUrl = loadedPlaylist.imageUrl;
					expander.author = loadedPlaylist.author;
					expander.category = loadedPlaylist.category;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader state is set directly, while the expander is cancelled through
					// its cancel() method.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which again cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
