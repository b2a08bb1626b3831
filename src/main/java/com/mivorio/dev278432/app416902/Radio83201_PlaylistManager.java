/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and storing a status in shared preferences. onHandleIntent dispatches on the
 * intent action. LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND
 * builds a new playlist from four string-array resources on top of the static current playlist.
 * SAVE writes the current playlist to a file. The static currentPlaylist is shared by all requests
 * and the static accessors. Every status change goes through setStatus into preferences, so other
 * components can poll it with readStatus and its helpers. Cancel requests arrive in onStartCommand
 * on the main thread and reach the worker through volatile fields.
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

public class Radio83201_PlaylistManager extends IntentService {

	/**
	 * Shared by all requests and service instances. It is set only after a successful load or
	 * expand, or through setCurrentPlaylist. While it is null, EXPAND ends in ERROR_EXPANDING and
	 * SAVE ends in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by onStartCommand on the main thread. It is never cleared here, so once set it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.action.CANCEL";
	/**
	 * 86,400,000 ms. It is used only when a LOAD intent carries no max-age extra; createLoadIntent
	 * always puts 0 there.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83201.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83201.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Builds an explicit LOAD intent. A max age of 0 makes loadPlaylist accept the file whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
				Radio83201_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, fileName);
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}

	/**
	 * Loads a playlist using the specified filename and maximum age.
	 *
	 * @param filename	the filename
	 * @param maxAge	the maximum age of the playlist, in milliseconds
	 * @return			the playlist if successfully loaded, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) {
			return null;
		}

		PlaylistStatus nextState = null;
		try {
			// Taken before load() runs, so the age is measured from the start of the request, not
			// from when reading ends.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			// If the loader is cancelled, nextState stays null, the status stays LOADING, and
			// null is returned. If it failed, the status becomes ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with maxAge 86,400,000, a fileAge of 3,600,000 gives FRESH, while
				// 90,000,000 gives STALE with a null playlist. A negative age, meaning a timestamp
				// after startTime, is STALE unless maxAge is 0 or less.
				long fileAge = startTime - loader.timestamp;
				if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
					playlist = loader.getPlaylist(this);
					nextState = PlaylistStatus.FRESH;
					// AudioService is told about the playlist before the status is written and
					// before any broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					nextState = PlaylistStatus.STALE;
				}
			} else if (!loader.isCancelled()) {
				nextState = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it has to be caught first to give
			// NOT_FOUND rather than ERROR_LOADING.
			nextState = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			nextState = PlaylistStatus.ERROR_LOADING;
		}

		// nextState is null only for a cancelled loader, and then the status stays LOADING until
		// onHandleIntent changes it.
		if (nextState != null) {
			setStatus(nextState);
		}
		return playlist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Written before the filename is checked, so isLoadingOrExpanding reports true from
			// the very start of the request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// A missing filename leaves the error broadcast without a filename extra; an empty one
			// is still sent as "".
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// If cancelled, don't broadcast the result!
			if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				// This replaces whatever loadPlaylist set, even FRESH. The loaded playlist is then
				// dropped and currentPlaylist keeps its old value.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Send a result message using local broadcasts

			if (playlist != null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so a receiver calling getCurrentPlaylist already gets
				// the new playlist.
				currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
			} else {
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so a concurrent setCurrentPlaylist cannot swap the base playlist
			// partway through.
			Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = existingPlaylist.id;
			// A missing id extra defaults to 0. Resources.getStringArray throws NotFoundException
			// for 0, and nothing here catches it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename forces false. With a null filename the flag is kept, and
			// savePlaylist then fails with ERROR_SAVING and an error broadcast.
			boolean saveAfterExpanding = "".equals(filename) ? false :
				(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist playlist = null;
			// Catches a cancel that arrived before expansion began, so no work is done.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in a field so that onStartCommand and onDestroy can cancel it while
					// expand() runs.
					expander = new Playlist.PlaylistExpander(existingPlaylist.id,
							existingPlaylist.title);
					if (expander != null) {
						String[] fileUrls = resources.getStringArray(filesResId);
						String[] trackTitles = resources.getStringArray(titlesResId);
						String[] trackDescriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The id and title go in through the constructor. These four lines copy
						// the remaining metadata from the old playlist.
						expander.folder = existingPlaylist.folder;
						expander.author = existingPlaylist.author;
						expander.imageUrl = existingPlaylist.imageUrl;
						expander.description = existingPlaylist.description;
						playlist = expander.expand(fileUrls, trackTitles, trackDescriptions,
								trackTypes).build();
					}
				}
			}

			// If cancelled, don't broadcast the result!
			if ((expander != null) && expander.isCancelled()) {
				// Cancelled during expand(): the built playlist is dropped and currentPlaylist
				// stays the old one.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// EXPANDED is written first. With saveAfterExpanding, the status then moves on to
				// SAVING and finally SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if ((playlist != null)) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}

				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds now, which may be null; savePlaylist reports
			// that as ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename gives ERROR_SAVING with no write
		// attempted.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
		// running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// SAVED is written before the broadcast, so a receiver that calls readStatus sees the
			// final state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If cancelling, do so
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent may be running on the worker. The
			// loader is stopped by setting its state directly, and the expander through cancel().
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service whatever intents are still queued,
			// so later queued requests are dropped when it is destroyed.
			stopSelf();
		}
		// The CANCEL intent is still queued to the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels any unfinished load or expansion when the service
	 * is destroyed. A save in progress is left alone.
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public Radio83201_PlaylistManager() {
		super("Radio83201_PlaylistManager");
	}

	/**
	 * The field and the stored preference always change together. Callers set the status before
	 * broadcastError, because the error broadcast reads it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Stores the given status in the playlist manager preferences.
	 *
	 * @param key		the preference key
	 * @param status	the status to store
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPrefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the value is stored
				// before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 *
	 * @param filename		the playlist file name, or null
	 * @param playlistId	the playlist id, or null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before calling, so this reports the failure state:
		// ERROR_*, CANCELLED_* or NOT_FOUND.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // Reads the static field directly; it may be null before the first successful load or
        // expand.
        return currentPlaylist;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the playlist that later EXPAND and SAVE requests work on.
        Radio83201_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	/**
	 * Returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs =
				wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((playlistManagerPrefs != null) && playlistManagerPrefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the last stored status, which stays in preferences after the service has stopped.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// True while a LOAD or EXPAND request has written its starting status and not yet its
		// result.
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		// True for SAVING or EXPANDING, which includes an EXPAND that will go on to save.
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

}
