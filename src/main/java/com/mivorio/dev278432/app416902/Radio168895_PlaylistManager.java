/*
 * Runs playlist loading, expansion and saving as queued background work. Each start intent is
 * handled in turn on the IntentService worker thread. Progress is recorded as a PlaylistStatus,
 * both in a field and in private shared preferences, and each outcome is reported through local
 * broadcasts. A successful load or expansion stores its playlist in a static slot, which later
 * expand and save intents read. Expansion builds a new playlist from the current one plus four
 * string-array resources, and can save it afterwards. A cancel intent is handled in onStartCommand
 * on the main thread, where it marks the volatile flag, loader and expander that the worker
 * checks.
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

public class Radio168895_PlaylistManager extends IntentService {

	// Intent actions
	public final static String ACTION_LOAD = Radio168895_PlaylistManager.getPrefix() + "action.LOAD";
	/**
	 * Every action and broadcast name is built from getPrefix(), so each is the dotted prefix
	 * followed by a suffix, and receivers must match the full string.
	 */
	public final static String ACTION_SAVE = Radio168895_PlaylistManager.getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = Radio168895_PlaylistManager.getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = Radio168895_PlaylistManager.getPrefix() + "action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = Radio168895_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio168895_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = Radio168895_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Radio168895_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = Radio168895_PlaylistManager.getPrefix() + "broadcast.ERROR";

	// Intent extras (these use a prefix without the "Radio168895" part)
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	/**
	 * EXTRA_STATUS is only written into outgoing broadcasts and carries a PlaylistStatus name, so
	 * a receiver can turn it back with PlaylistStatus.valueOf. EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID are used both in request intents and in broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

	// Preference key for the status
	private static final String KEY_STATUS = "STATUS";

	// The playlist currently loaded
	private static Playlist currentPlaylist;

	// Used while an expansion is in progress
	private volatile Playlist.PlaylistExpander expander;

	// Used while loading or saving is in progress
	private volatile Playlist.PlaylistLoader loader;

	// Cancellation flag
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, and every broadcast method sends through it. The broadcasts therefore
	 * stay inside this process and cannot be sent before onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Current status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio168895_PlaylistManager() {
		super("Radio168895_PlaylistManager");
	}

	/**
	 * Called from the static initializers above, so it must not depend on instance state.
	 * readStatus and writeStatus drop its trailing period to form the preferences file name.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev278432.app416902.Radio168895.PlaylistManager.";
	}

	// Builds an intent that starts the PlaylistManager in "load" mode
	static Intent buildLoadIntent(Context context, String filename) {
		// Get an intent to launch the PlaylistManager in "load" mode
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio168895_PlaylistManager.class);

		// Initialize the PlaylistManager with the given playlist file name
		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of 0 disables the age check
		long maxAgeMillis = 0L;
		// Because this always stores 0, the one-day default in onHandleIntent applies only to load
		// intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

		return intent;
	}

	/**
	 * The slot is static, so the playlist outlives this service instance. In this class it is set
	 * after a successful load or expansion, and it is read by expand and save.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio168895_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Status methods
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix minus its last character; writeStatus uses the
		// same expression, so the two must change together. A stored value is converted with
		// valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
		// constant. An absent key gives UNKNOWN.
		SharedPreferences prefs = wrapper.getSharedPreferences(Radio168895_PlaylistManager.getPrefix().substring(0, Radio168895_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusAsString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusAsString);
			}
		}
		return result;
	}

	/**
	 * Updates the field that onDestroy and the broadcasts read, then persists the value so
	 * readStatus can report it without a reference to this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Radio168895_PlaylistManager.getPrefix().substring(0, Radio168895_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so once this returns, a readStatus in the same
				// process sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted value, not the field, so they work without a running
	 * service instance and report whatever status was last written.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Only work still pending or running is touched. A save in progress is left to finish. A load
	 * is marked CANCELLED by writing its state directly, and an expansion is stopped through
	 * cancel().
	 */
	@Override
	public void onDestroy() {

		// The loader cannot be cancelled while saving
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, while onStartCommand may change the same
	 * fields from the main thread; this is why loader, expander, cancelled and status are
	 * volatile.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// The status is set to LOADING before the file name is checked, so a null or empty
				// name ends as ERROR_LOADING with an error broadcast.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes precedence over a result. Even when loadPlaylist returned
					// a playlist, a set flag, a cancelled loader or a cancelled expander still in
					// the field from an earlier expansion gives CANCELLED_LOADING, and the
					// playlist is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Send a broadcast notifying in case someone is
						// "receiving" for this
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Loading succeeded
						if (playlist != null) {
							// This call also makes the playlist current, so later expand and save
							// intents use it.
							notifyPlaylistLoadedBroadcast(playlist, filename);
						}
					} else {
						// Notify of failed loading
						notifyPlaylistNotLoadedBroadcast(filename);
					}
				} else {
		 			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Expansion needs a current playlist from an earlier load or expansion; without
				// one, it ends as ERROR_EXPANDING with no id in the broadcast.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;

					// Using the given string[] resource IDs, unpack the files
					// and generate the Playlist
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Save the playlist if instructed to do so
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so saving is attempted and
					// savePlaylist ends it with ERROR_SAVING. An empty name skips saving.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived while this
					// intent waited in the queue skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Send a broadcast notifying in case someone is
						// "receiving" for this
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs. The new playlist keeps the base id and title, and
							// the base playlist's author, description, category and image URL are
							// copied below.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								// Each id defaults to 0 when the extra is absent. getStringArray
								// throws Resources.NotFoundException for an id with no array, and
								// nothing here catches it.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.category = basePlaylist.category;
								expander.imageUrl = basePlaylist.imageUrl;

								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();

							}
						}
					}

					// Cancellation during expand is detected only after it returns, and any built
					// playlist is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Send a broadcast notifying in case someone is
						// "receiving" for this
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Playlist expanded ok, refresh playlist "in"
						// AudioService
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							notifyPlaylistExpandedBroadcast(expandedPlaylist);
						}

						if (saveAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
							// saved expansion the final status is no longer EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Expansion failed
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Expansion failed - no playlist
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. A null playlist, or a null or empty name,
				// ends in ERROR_SAVING through savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = Radio168895_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running work. The cancel intent is still queued by the super
	 * call and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; every other path returns null after setting a status that says why. The age is
	 * the time just before loading minus loader.timestamp. For example, with maxAgeMillis
	 * 86400000, a timestamp 90000000 ms older gives STALE, a timestamp later than the start gives
	 * a negative age and also STALE, and 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long beforeLoadTimestamp = System.currentTimeMillis();
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// it maps to NOT_FOUND, and any other IOException maps to ERROR_LOADING.
				loader.load(this, filename);
				// A cancelled loader leaves the status at LOADING, and onHandleIntent then turns
				// it into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// result is already null; a failed read also sets ERROR_LOADING
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long ageMillis = beforeLoadTimestamp - loader.timestamp;
					if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Playlist loaded ok, refresh playlist "in" AudioService
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * error starts true and is cleared only after save returns without throwing. A null playlist,
	 * a null or empty name, or an IOException therefore ends with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean error = true;
		if (playlistToSave != null && filename != null) {
			if (!"".equals(filename)) {
				// Found the filename to save to
				setStatus(PlaylistStatus.SAVING);

				// This replaces the loader field. onDestroy leaves it alone while the status is
				// SAVING, but a cancel intent still writes CANCELLED into its state.
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null) {
					try {
						loader.save(this, filename);
						error = false;
						setStatus(PlaylistStatus.SAVED);

						// Notify of successful saving
						broadcastSaved(filename);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Send a broadcast notifying in case someone is "receiving" for
			// this
			broadcastError(filename, null);
		}
	}

	private void notifyPlaylistNotLoadedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast that the PlaylistManager failed to load the playlist
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast that the PlaylistManager completed saving
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The playlist is made current before the broadcast is sent, so a receiver calling
	 * getCurrentPlaylist sees the new one.
	 */
	private void notifyPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		// Broadcast that the PlaylistManager completed loading
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void notifyPlaylistExpandedBroadcast(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);

		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		// Broadcast that the PlaylistManager completed expanding
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is always present. The file name and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast that the PlaylistManager ran into an error
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
