/*
 * Loads, expands and saves the app's current playlist in a background service, handling one
 * request at a time on its worker thread, and reports each outcome through local broadcasts. The
 * action of each intent picks the branch in onHandleIntent. Results are kept in the static
 * currentPlaylist, which EXPAND and SAVE read and which LOAD and EXPAND replace on success. Every
 * step records a PlaylistStatus both in a field and in shared preferences, so static helpers such
 * as getStatus can report progress to other components. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and sets the
 * cancelled field that onHandleIntent checks.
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
public class Radio83237_PlaylistManager extends IntentService {
	/**
	 * Static so that it outlives a single service instance and can be read through
	 * getCurrentPlaylist; set only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress, hence volatile; savePlaylist reuses it for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions share the prefix from getActionPrefix, e.g. ACTION_LOAD ends in
	 * "PlaylistManager.action.LOAD".
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public Radio83237_PlaylistManager() {
		super("Radio83237_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist contained in the specified file.
	 * If the playlist is loaded, a {@link #BROADCAST_PLAYLIST_LOADED} will be broadcast, otherwise
	 * a {@link #BROADCAST_PLAYLIST_NOT_LOADED}. The maximum age is set to 0, so the age of the
	 * file is not checked.
	 *
	 * @param context    required context used to create the intent
	 * @param fileName   the full path to the playlist file
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Uses an explicit component so the intent reaches this service. A max age of 0 turns off
		// the staleness check, unlike onHandleIntent's one-day default when the extra is missing.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio83237_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return loadIntent;
	}

	/**
	 * Loads the playlist from the given file. Returns null if it could not be loaded or,
	 * when maxAgeMilliSecs is positive, if the file is older than that.
	 *
	 * @param fileName the full path to the playlist file
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before load runs so that a CANCEL arriving mid-load can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before loading, so the file's age is measured from the start
				// of the load.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dateModified = loader.timestamp;
					long elapsedTime = currentTime - dateModified;

					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, elapsed
					// exceeds the limit, the status becomes STALE and null is returned. A
					// timestamp in the future gives a negative elapsed value and is also treated
					// as stale.
					if (maxAgeMilliSecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears about the playlist here, before onHandleIntent
						// stores it as currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		// Also names the preferences file; loadPrefs drops the trailing dot.
		return "com.mivorio.dev278432.app416902.Radio83237.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it works without a running service and returns UNKNOWN until
	 * a status has been saved. Stored values are always enum names written by saveStatus, which
	 * valueOf can parse.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = loadPrefs(context);

		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String status = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newValue) {
		currentPlaylist = newValue;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they stay within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write is not marked cancelled. An expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work so isLoadingOrExpanding reports true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				boolean errorLoading = false;

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation takes precedence over any result, so a playlist loaded just
					// before cancelling is discarded and an error is broadcast with status
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast( notLoadedIntent );
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast( loadedIntent );
					}
				} else {
					// A null or empty file name skips loading and is reported as ERROR_LOADING.
					errorLoading = true;

				}

				if (errorLoading) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// 1 means save to filename after a successful expansion.
				int savePlaylist = 0;

				if (currentPlaylist != null) {

					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = currentPlaylist;

					// All four ids are read as string arrays below, so callers must supply valid
					// array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					savePlaylist = saveAfterLoading ? 1 : 0;

					// A cancel that arrived before this intent was handled stops expansion before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (expandedPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Assigned to the field so onStartCommand or onDestroy can cancel it
							// during expand. The new playlist keeps the current one's id, title,
							// author, image, description and category.
							expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = expandedPlaylist.author;
								expander.imageUrl = expandedPlaylist.imageUrl;
								expander.description = expandedPlaylist.description;
								expander.category = expandedPlaylist.category;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								playlist = expandedPlaylist;
							}
						}
					}

					// Checked after expand returns, because a cancel may have arrived while it
					// ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// currentPlaylist is only replaced below, so this is passed the expanded
						// playlist directly.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast( expandedIntent );
						}

						// Saving runs after the EXPANDED broadcast, so the final status is SAVED
						// or ERROR_SAVING instead of EXPANDED.
						if (savePlaylist == 1) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand; the error broadcast
					// carries neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or missing file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;

		// Needs both a playlist and a non-empty file name; otherwise nothing is written and an
		// error is broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping this playlist, which onDestroy leaves
			// untouched while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		} else {
			errorSaving = true;

		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread. The CANCEL intent is still passed to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Carries the current status so receivers can tell a cancellation from a failure; the file
	 * name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent expandingIntent = new Intent();
		expandingIntent.setAction(BROADCAST_ERROR);
		expandingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		expandingIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			expandingIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			expandingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast( expandingIntent );
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast( savedIntent );
	}

	/**
	 * Both the field and preferences are updated; commit writes synchronously, so getStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		saveStatus(PREFS_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = loadPrefs(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private static SharedPreferences loadPrefs(ContextWrapper context) {
	    // The preferences name is the action prefix without its final dot, opened in private mode.
	    return context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
	}
}
