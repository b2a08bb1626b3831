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
 * <p>
 * Playlist manager that manages the shared, current playlist for a single
 * application instance.
 * </p>
 * 
 */
public class Radio83233_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83233.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance of this service. Only a successful load or a successful expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Broadcast messenger.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is the in-memory copy of the status. setStatus also persists it, so it stays readable
	 * after this instance is gone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an "load intent" for this service with the supplied filename and
	 * no age limit
	 * 
	 * @param filename
	 *            The name of the playlist file to load
	 * @param context
	 *            The context in which to create the intent, used to access
	 *            class name
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context,
				Radio83233_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 disables the age check. It overrides the one-day default that
		// onHandleIntent applies when this extra is absent.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;

	}

	/**
	 * Loads a playlist from the given file. If loading the PlayList fails or
	 * the file is too old, updates status.
	 * 
	 * @param filename
	 *            The name of the playlist file to load the data from
	 * @param maxAgeMillisecs
	 *            The number of milliseconds for which the stored version of
	 *            the PlayList should be considered fresh, or 0 for no limit
	 * @return The Playlist, or <code>null</code> if it could not be loaded, in
	 *         which case the status reflects the reason why the playlist could
	 *         not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		if (playlistLoader == null) {
			return result;
		}

		try {
			long start = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled()) {
				// NOOP - cancelled already
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// This compares against the time before open(), so time spent opening does not
				// count toward the age.
				long age = start - playlistLoader.timestamp;
				// A negative age means the stored timestamp is in the future, and that is treated
				// as stale too. Example: with a one-day limit of 86,400,000 ms, a file saved two
				// days ago has an age of 172,800,000 ms, so it is STALE and is not read.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified only after a fresh read; a stale or failed load
					// does not notify it.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			result = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Loads the status of the playlist manager
	 * 
	 * @param prefsContext
	 *            The context through which to access the preferences
	 * @return A PlaylistStatus indicating the current or most recent state of
	 *         the manager
	 */
	static PlaylistStatus loadStatus(ContextWrapper prefsContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = prefsContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// The stored string comes from status.name(), so it round-trips. If a stored name
				// is no longer a constant, valueOf throws IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @return action prefix for this playlist manager
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio83233_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the current Playlist to file <code>filename</code> and updates
	 * status.
	 * 
	 * @param playlist
	 *            The Playlist to save
	 * @param filename
	 *            The file to save the Playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets and stored (for other contexts, applications) the status.
	 * 
	 * @param status
	 *            The status of the PlaylistManager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted so that other contexts can query it through loadStatus and the
		// is...() helpers without binding to the service.
		storeStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcasts a localcast that the latest playist has been saved.
	 * 
	 * @param filename
	 *            The name of the file to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Stores status
	 * 
	 * @param key
	 *            The key with which to store the status
	 * @param status
	 *            The status to store
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously; this runs on the worker thread.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename
	 *            The name of the playlist file, or <code>null</code>
	 * @param playlistId
	 *            The id of the playlist, or <code>null</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return The current (most recently loaded/expanded) Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper prefsContext) {
		return loadStatus(prefsContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper prefsContext) {
		PlaylistStatus status = loadStatus(prefsContext);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper prefsContext) {
		PlaylistStatus status = loadStatus(prefsContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Radio83233_PlaylistManager() {
		super("Radio83233_PlaylistManager");
	}

	/**
	 * Sets up shared broadcast manager used to sent local broadcasts (unseen by
	 * other applications)
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Cancels any loading (unless saving) or expanding in progress.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted when the service is destroyed; only a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intent handler that processes load, expand and save requests and
	 * broadcasts the results.
	 * 
	 * @param intent
	 *            The Intent that contains instructions as to what operation to
	 *            perform
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can deliver a null intent. It is ignored and the stored status is left
		// unchanged.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default playlist freshness in millisecs = 1 day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				// Invalid / missing filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This is checked after loading, so a cancellation overrides whatever status
			// loadPlaylist set. The cancelled flag stays true for the rest of this service
			// instance.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// Loaded existing playlist
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when the load succeeded.
					currentPlaylist = playlist;

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// Playlist not loaded
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells listeners the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expand current playlist if available
			Playlist playlistToExpand = Radio83233_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlistToExpand.id;

			// Missing ids default to 0. Every id must name a string-array resource, because
			// getStringArray throws Resources.NotFoundException for an unknown id and that
			// exception is not caught here.
			int filesResId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
			final Playlist expandedPlaylist;

			if (cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources == null) {
					expandedPlaylist = null;
				} else {
					playlistExpander = new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander == null) {
						expandedPlaylist = null;
					} else {
						String[] urls = resources.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypeArray = resources.getStringArray(trackTypesResId);
						playlistExpander.title = playlistToExpand.title;
						playlistExpander.author = playlistToExpand.author;
						playlistExpander.description = playlistToExpand.description;
						playlistExpander.imageUrl = playlistToExpand.imageUrl;
						expandedPlaylist = playlistExpander
								.expand(urls, titles, descriptions, trackTypeArray).build();
					}
				}
			} else {
				expandedPlaylist = null;
			}

			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					// Expanded successfully - update status
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Notify listeners that PlayList has been expanded
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This must be set before the save below, which writes expandedPlaylist.
						currentPlaylist = expandedPlaylist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Save the expanded playlist if requested
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save the current Playlist to the given file
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Radio83233_PlaylistManager.currentPlaylist, intent
					.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * <p>
	 * Handles cancellation: cancels any current loading or expanding, then
	 * stops the service.
	 * </p>
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker thread is busy with an earlier intent.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation. The super call below
			// still queues this intent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
