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
 * Background service that loads, expands and saves playlists and reports the results through
 * local broadcasts.
 */
public class Radio83188_PlaylistManager extends IntentService {
	/**
	 * Prefix of the extras sent and read by this service.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";

	/**
	 * Name of the shared preferences in which the status is stored.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app416902.Radio83188.PlaylistManager";

	/**
	 * A reference to the {@link Playlist} currently loaded into memory.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return A reference to the {@link Playlist} currently loaded into memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist The {@link Playlist} to keep a reference to.
	 * @see {@link #getCurrentPlaylist()}.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static, so the playlist outlives any one service instance and other classes read it
		// through getCurrentPlaylist().
		Radio83188_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences
				(PREFERENCES_NAME, Context
						.MODE_PRIVATE);

		// Only a stored value is parsed. valueOf throws IllegalArgumentException if the stored
		// text is not a PlaylistStatus constant name.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The {@link Playlist.PlaylistLoader} currently in operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander currently in operation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set once a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Initial status is unknown.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reference to the local broadcast manager in order to send status information about load and
	 * expand operations to any listeners.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Actions and broadcasts use this prefix. Extras use EXTRA_PREFIX, which is a different
	 * string, so the two cannot be swapped.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev278432.app416902.Radio83188.PlaylistManager.";
	}

	/**
	 * Set the current status and also store it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast send this
		// value. The stored copy lets the static getStatus() readers see it without an instance.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast an error together with the current status.
	 * @param fileName The original request filename
	 * @param playlistId The ID of a playlist, as held in {@link Playlist#id}
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}

		// Notify any listeners
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save a status under the given key to the {@link SharedPreferences}.
	 * @param newStatus the new status
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context
				.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so the stored status can be read back as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 *
	 * @param fileName The name of the playlist file to load
	 * @param maxAgeMillis The maximum age of the stored playlist; 0 or less accepts any age
	 * @return The loaded and prepared playlist or null if unable to load it
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// towards the age.
				long creationTime = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = creationTime - loader.timestamp;

					// With maxAgeMillis 86400000 (one day), an age of 90000000 is stale, and a
					// file dated 1000 ms in the future gives age -1000, which is also stale. With
					// 0, any age passes.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// The stored playlist is either dated in the future or older than
						// maxAgeMillis
						setStatus(PlaylistStatus.STALE);
						// Returns null with status STALE. The caller then broadcasts
						// PLAYLIST_NOT_LOADED carrying that status.
						return playlist;
					}

					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public Radio83188_PlaylistManager() {
		super("Radio83188_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled, because every broadcast in this class goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// A running save is not cancelled
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, including during SAVING.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs before the intent is queued, so CANCEL reaches a loader or
			// expander already running in onHandleIntent. The fields are volatile so that thread
			// sees the change.
			if (("" + getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf() without a start ID stops the service even with intents still queued.
				// onDestroy then cancels whatever is still running.
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions; CANCEL is handled in
	 * {@link #onStartCommand(Intent, int, int)}.
	 * @see #broadcastError(String, String)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String playlistId = null;

		if (intent != null) {
			String action = intent.getAction();

			if (("" + getPrefix() + "action.LOAD").equals(action)) {
				// Load
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// If the extra is absent, the default is one day (24 * 60 * 60 * 1000 = 86400000
				// ms).
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);

					// Cancellation wins even if a playlist was loaded. In that case loadPlaylist
					// has already set FRESH and notified AudioService before the status becomes
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
							&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Next, tell the world!
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast" +
									".PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist() get it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME",
									fileName);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
									playlist.id);

							// Notify any listeners
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast" +
								".PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

						// Notify any listeners
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (("" + getPrefix() + "action.EXPAND").equals(action)) {
				// Expand
				setStatus(PlaylistStatus.EXPANDING);
				// This expands the playlist held in memory, so a LOAD must have set it first.
				// Otherwise the result is ERROR_EXPANDING with no playlist ID.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					Resources resources = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// All four resource IDs are needed. The default 0 is not a valid resource ID,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX +
							"FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX +
							"TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX +
							"DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX +
							"TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null file name passes this test; the later save then fails in savePlaylist
					// with ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX +
									"SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						boolean error = playlistToExpand == null;

						if (!error) {
							resources = getResources();
							error = resources == null;
						}

						if (!error) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);
							error = expander == null;

							if (!error) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The metadata is copied from the source, so the expanded playlist
								// keeps its artist, description, album and image.
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								// Next, tell the world!
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getPrefix() + "broadcast" +
										".PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PREFIX +
										"PLAYLIST_ID", playlist.id);

								// Notify any listeners
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so the status moves
								// on to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("" + getPrefix() + "action.SAVE").equals(action)) {
				// Save
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever is in memory. If nothing is loaded, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (("" + getPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused here, so CANCEL and onDestroy act on it. onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Broadcast the name of the saved file.
	 * @param fileName The name of the file that was saved.
	 */
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

		// Notify any listeners
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return true if the stored status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, so it reflects the last setStatus call even after the service
		// has stopped.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates a new intent designed to load a saved playlist.
	 * @param context The context to use.
	 * @param fileName The name of the playlist file.
	 * @return The intent to be handled by this class's
	 * {@link #onHandleIntent(Intent)} method.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent currentIntent = new Intent(getPrefix() + "action.LOAD", null, context,
				Radio83188_PlaylistManager.class);
		currentIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		// A maximum age of 0 accepts a saved playlist of any age.
		currentIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return currentIntent;
	}
}
