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
 * Loads, expands and saves the playlist in the background. <br/>
 * The current status is kept in shared preferences so it can be read directly from the main thread, and the results are sent as local
 * broadcasts. A CANCEL action stops the work in progress.
 */
public class Radio83215_PlaylistManager extends IntentService {

	/**
	 * 86,400,000 ms. This is the age limit a LOAD intent gets when it carries no MAX_AGE_MILLISECS
	 * extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS = (24 * 60 * 60 * 1000);

	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// Must be static so that the currently-loaded Playlist can be
	// accessed from other classes in the application
	private static Playlist currentPlaylist;

	public Radio83215_PlaylistManager() {
		super("Radio83215_PlaylistManager");
	}

	/**
	 * Builds an Intent that can be fired to load the playlist with the specified filename, with no limit on its age.
	 * 
	 * @param context
	 * @param filename
	 * @return the load Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns the age check off. Leaving the extra out instead would apply the
		// one-day default.
		return new Intent(getActionPrefix() + "action.LOAD", null, context, Radio83215_PlaylistManager.class).putExtra(
				EXTRA_PREFIX + "FILENAME", filename).putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
				0L);
	}

	/**
	 * Loads the playlist from disk.
	 * 
	 * @param filename the name of the file to load from.
	 * @param maxAgeMillis the maximum age that the playlist file can have to be loaded; 0 or less means no limit.
	 * @return the loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load returns null without changing the status here; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					long playlistAge = now - loader.timestamp;
					// A timestamp in the future gives a negative age and is treated as stale. For
					// example, with a one-day limit a file written 25 hours ago is STALE. With a
					// limit of 0 or less, any age is accepted.
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						// The playlist is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// Build the Playlist from the loaded data
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return playlist;
	}

	/**
	 * Reads the current/final status as last written by the most recently-executed instance of the PlaylistManager.
	 * 
	 * @param context
	 * @return the current/final status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This name must match the one built in saveStatusPref, which is the action prefix without
		// its trailing dot.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83215.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name is no longer an enum constant, so renaming a
			// PlaylistStatus value breaks reading an old stored status.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app416902.Radio83215.PlaylistManager.";
	}

	/**
	 * Sets the Playlist item that represents the playlist currently being used by the PlaylistManager.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist back to disk.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Sets the status of the PlaylistManager.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set before the preference because the broadcasts read the field to report
		// the current status.
		saveStatusPref("STATUS", status);
	}

	/**
	 * Sends a broadcast to indicate that the playlist was saved.
	 * 
	 * @param filename
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String prefName, PlaylistStatus value) {
		// For example, the prefix "...Radio83215.PlaylistManager." becomes
		// "...Radio83215.PlaylistManager", the same file that readStatus opens.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast with the current status to indicate that an operation failed or was cancelled.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, because the extra carries whatever status was
		// set last.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The Playlist item that the PlaylistManager is managing.
	 * 
	 * @return the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being loaded or expanded.
	 * 
	 * @param context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being saved or expanded.
	 * 
	 * @param context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is created before any intent is handled, and every broadcast depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left alone, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancel the loader if it is busy
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel if the expander is busy
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// A filename must be supplied
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// The cancel flags are set on the main thread by onStartCommand and are volatile,
				// so they are rechecked here after the blocking load.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is set before the broadcast so receivers can read it through
						// getCurrentPlaylist.
						Radio83215_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Tell listeners that no playlist was loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells listeners why, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// This is a snapshot of the static, so later reassignment does not affect this
				// expansion.
				Playlist original = currentPlaylist;
				Playlist expanded = null;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = original.id;

				// The caller must supply all four array resource IDs, since 0 is not a valid
				// resource ID.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A missing filename passes this check, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, original.id);
					return;
				} else if (original != null) {
					Resources res = getResources();
					if (res != null) {

						// Expand the playlist using the track data in the given array resources
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copy the playlist's metadata to the expander
							expander.author = original.author;
							expander.imageUrl = original.imageUrl;
							expander.description = original.description;
							expander.category = original.category;

							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before listeners are
						// told.
						Radio83215_PlaylistManager.currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (save) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// If nothing has been loaded or expanded, the null playlist makes savePlaylist
				// report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread. onHandleIntent runs queued intents one at
			// a time and would only see it after the current work finished.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// This flag stays set for the life of this instance, and a new instance starts
				// false.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels any busy loader or
				// expander again.
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, where CANCEL is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
