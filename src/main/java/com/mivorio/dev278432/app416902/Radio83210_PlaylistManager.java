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
 * IntentService handles intents one at a time on one worker thread. Cancel requests are caught in
 * onStartCommand, on the main thread, so they can reach a task the worker is already running.
 * Status is also written to shared preferences so the static isLoading, isSaving and isExpanding
 * can read it without an instance.
 */
public class Radio83210_PlaylistManager extends IntentService {

	/**
	 * Prefix for action names that are handled by PlaylistManager
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.action.";

	/**
	 * Action used to request that a playlist be loaded from an M3U file.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	/**
	 * Action used to request that a playlist be saved as an M3U file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * Action used to request that a playlist be expanded.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	/**
	 * Action used to request that a playlist loading, expanding, or saving operation be cancelled.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Value shared preferences for this class
	 */
	private static final String SHARED_PREFS =
		"com.mivorio.dev278432.app416902.Radio83210.PlaylistManager";

	/**
	 * Prefix for broadcast action names that are sent by PlaylistManager
	 */
	private static final String BROADCAST_ACTION_PREFIX =
		"com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.broadcast.";

	/**
	 * Broadcast sent when playlist has been loaded successfully
	 */
	public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast sent when a playlist has not been loaded successfully
	 */
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a playlist has been expanded successfully
	 */
	public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when a playlist has been saved successfully
	 */
	public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Broadcast sent when an error occurred while loading, expanding or saving a playlist.
	 */
	public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Extra used in the load action.  If the file's timestamp is more than this many
	 * milliseconds old, the status becomes PlaylistStatus.STALE and no playlist is returned.
	 * Otherwise the status becomes PlaylistStatus.FRESH.  A value of 0 means no limit.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra used to specify the name of an M3U file to be loaded or saved.  It is also
	 * sent in the broadcasts that concern such a file.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";

	/**
	 * Extra used in the loaded, expanded and error broadcasts to carry the
	 * playlist identifier.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra used in the not-loaded and error broadcasts to identify the
	 * current status of the PlaylistManager.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

	/**
	 * Extra used by expand action to specify the ID of a string array resource
	 * holding the files of the playlist that needs to be expanded.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra used by expand action to specify the ID of a string array resource
	 * holding the titles of the playlist that needs to be expanded.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra used by expand action to specify the ID of a string array resource
	 * holding the descriptions of the playlist that needs to be expanded.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra used by expand action to specify the ID of a string array resource
	 * holding the track types of the playlist that needs to be expanded.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra used by expand action to instruct the PlaylistManager that after it has expanded
	 * a playlist, it should save the expanded playlist as an M3U file whose name is an
	 * additional parameter passed to the expand action (EXTRA_FILENAME).
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Reference to playlist that was loaded by most recently executed action
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * LocalBroadcastManager is used to broadcast messages to the UI.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * status records the most recent status of the PlaylistManager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * cancelled becomes true if user requests cancellation of a loading or
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * loadTask is the task that performs loading and saving operations.
	 */
	private volatile Playlist.PlaylistLoader loadTask;

	/**
	 * expandTask is the task that performs expansion operations.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * isExpanding returns true if PlaylistManager is expanding a playlist
	 * @param context	Contex in which shared preferences are defined
	 * @return			true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, not the instance field, so it works from any component
		// holding a context.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * isLoading returns true if a playlist is being loaded
	 * @param context	Contex in which shared preferences are defined
	 * @return			true if a playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading, since an expansion replaces the loaded playlist.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * isSaving returns true if a playlist is being saved
	 * @param context	Contex in which shared preferences are defined
	 * @return			true if a playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING also counts as saving, since an expansion may save its result afterwards.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Default constructor
	 */
	public Radio83210_PlaylistManager() {
		super("Radio83210_PlaylistManager");
	}

	/**
	 * createLoadIntent creates an intent that asks PlaylistManager to load a playlist
	 * from the given file, whatever the file's age.
	 * @param context	Context used to address this service
	 * @param filename	The name of the M3U file to be loaded
	 * @return			The load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent uses a
		// one-day default.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Default implementation of the onCreate() callback.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get an instance of LocalBroadcastManager that we'll use
		// to send broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Default implementation of the onDestroy() callback.
	 */
	@Override
	public void onDestroy() {
		// Cancel any expansion or load operation
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; only a pending or running load is cancelled.
			if ((loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Each time a load, expand or save operations is requested, implementation of
	 * onHandleIntent() is called.  It creates a {@link Playlist.PlaylistLoader} or a
	 * {@link Playlist.PlaylistExpander} to load, save or expand a Playlist and loads
	 * or saves the specified Playlist on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so readers see LOADING and
				// then ERROR_LOADING for a null or empty name.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as the cancel came in is dropped and loadedPlaylist keeps its
					// old value.
					if (cancelled || ((loadTask != null) && loadTask.isCancelled())
						|| ((expandTask != null) && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a PLAYLIST_LOADED broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is static and outlives this service instance; later
							// EXPAND and SAVE intents work on it.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						//
						// The playlist wasn't loaded (stale, missing or unreadable file).
						// Broadcast a PLAYLIST_NOT_LOADED broadcast
						//
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist basePlaylist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String id;
				String filename;
				boolean saveAfterExpanding = false;
				// Expansion always starts from the most recently loaded or expanded playlist. With
				// none, an error is broadcast without a filename or id.
				basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					id = basePlaylist.id;
					// Each resource ID must be supplied. The default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				//
				// If the expansion was cancelled before we started, don't expand the
				// playlist
				//
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expandTask = new Playlist.PlaylistExpander(
							basePlaylist.id,
							basePlaylist.title);
						// Copy the remaining properties, since the expander's constructor takes
						// only the id and title.
						if (expandTask != null) {
							String[] files =
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							//
							// Transfer other properties of basePlaylist to
							// expandTask before performing the playlist's
							// expansion
							//
							expandTask.author = basePlaylist.author;
							expandTask.imageUrl = basePlaylist.imageUrl;
							expandTask.category = basePlaylist.category;
							expandTask.description = basePlaylist.description;
							playlist = expandTask.expand(files, titles,
								descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel during expansion reports
				// CANCELLED_EXPANDING even if a playlist came back.
				if ((expandTask != null) && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						// AudioService gets the expanded playlist, before loadedPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast a PLAYLIST_EXPANDED broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast, so status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; if it is null, ERROR_SAVING is
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Default implementation of the onStartCommand() callback.  Overrides the default implementation
	 * to intercept cancel operations.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag and task states are set right away, while the worker thread may still
				// be inside load or expand.
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still goes to super and is queued; onHandleIntent ignores it.
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	/**
	 * loadPlaylist attempts to load a playlist from a file whose name is supplied as an argument.
	 * @param filename	The filename of an M3U file
	 * @param maxAge	Maximum age of the M3U file, in milliseconds.  If the file's timestamp
	 * 					is more than maxAge milliseconds old, playlist's status is set to
	 * 					PlaylistStatus.STALE
	 * @return	The playlist gotten from the file.  If the file is stale, doesn't exist or
	 * 			can't be read, it returns null and the status is set to a value that
	 * 			reflects the problem.
	 */
	@SuppressWarnings("hiding")
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the file's age.
				// Example: maxAge 86400000 with a file modified 25 hours earlier gives an age of
				// 90000000, so the status is STALE. A negative age, from a timestamp in the
				// future, is also STALE.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// If the load was cancelled or failed, the playlist stays null. A cancelled load
				// leaves the status at LOADING; a failed load sets ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long age = now - loadTask.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, which is its superclass; otherwise
				// NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * savePlaylist saves a playlist to an M3U file whose name is supplied as an argument.
	 * This operation is performed by a new instance of {@link Playlist.PlaylistLoader} and
	 * its results are reported to the caller by broadcast.
	 * @param playlist	The playlist to be saved
	 * @param filename	The name of the file in which the playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The saver is stored in loadTask so that cancel requests and onDestroy can reach it.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error report below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * readStatus reads the status of the PlaylistManager stored in the shared preferences
	 * of the context supplied as an argument.
	 * @param context	Context in which shared preferences are defined
	 * @return			The stored status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		// Before the first write the key is absent and UNKNOWN is returned. valueOf throws if the
		// stored name matches no PlaylistStatus constant.
		if ((prefs != null) && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	/**
	 * writeStatus records a status in shared preferences.
	 * @param key		The key used to store the status
	 * @param status	The status to be stored
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * setStatus records the status of the PlaylistManager and stores it in shared preferences.
	 * @param status	The new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcast methods read this.status for the
		// EXTRA_STATUS value.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	/**
	 * getLoadedPlaylist returns a reference to the playlist that was most recently
	 * loaded or expanded.
	 * @return			Playlist most recently loaded
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * getActionPrefix returns the common prefix of the names used by PlaylistManager.
	 * @return	Name prefix used by PlaylistManager
	 */
	public static String getActionPrefix() {
		// Unlike ACTION_PREFIX, this has no "action." suffix, so it also prefixes the broadcast
		// names.
		return "com.mivorio.dev278432.app416902.Radio83210.PlaylistManager.";
	}

	/**
	 * setLoadedPlaylist sets the loaded playlist to the playlist supplied as an argument.
	 * @param playlist	Playlist to be made the currently loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Broadcast information regarding an error that occurred while loading, expanding, or saving
	 * an M3U file.
	 * @param filename 	The M3U file that was being processed
	 * @param id		The identifier of the playlist that was being processed
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this reports the outcome just reached.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a message that the PlaylistManager has saved the playlist whose name is
	 * passed as a parameter.
	 * @param filename 	The M3U file that was being processed
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
