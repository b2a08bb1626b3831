/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step sets a status that is held in a
 * volatile field and also written to private SharedPreferences, so the static
 * isLoadingOrExpanding-style helpers can read it from any ContextWrapper. The static
 * currentPlaylist is replaced by a successful load or expand, and it is what EXPAND and SAVE work
 * on, so one of those steps or setCurrentPlaylist has to come first. Cancel requests are handled
 * in onStartCommand, which sets flags on the running loader or expander so the work in progress
 * can see them.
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

public class Radio83231_PlaylistManager extends IntentService {
	
	/**
	 * With its trailing dot removed, this prefix is also the name of the preferences file that
	 * holds the status, so changing it makes readStatus miss status stored under the old name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.";
	
	/**
	 *  Broadcast actions
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Service actions
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Service action parameters
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast parameters
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only onStartCommand sets this. Once it is true, it stays true for this instance, and the
	 * LOAD and EXPAND branches then report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * This is the in-memory copy of the last status passed to setStatus; broadcastError sends its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// keeps the current playlist in memory
	private static Playlist currentPlaylist;
	
	// for sending local broadcasts (localized with this app only)
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Not to be used by other classes - must be public to be instantiated by OS
	 */
	public Radio83231_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio83231_PlaylistManager");
	}
	
	/*
	 * Synchronously loads a playlist from the given file. A playlist older than msMaxAge is not loaded
	 * and leaves the status STALE; a msMaxAge of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String fileName, long msMaxAge) {
		
		// A new loader is made for each load so that a cancel from onStartCommand or onDestroy
		// reaches the one now running.
		playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// If the loader ends cancelled without throwing, the status is left unchanged and
				// null is returned; a failed load sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ms_age = now - playlistLoader.timestamp;
					// Example with msMaxAge 1000: a timestamp 1500 ms old gives ms_age 1500, which
					// exceeds 1000, so the result is STALE. A timestamp in the future gives a
					// negative age, which is also STALE. With msMaxAge 0 both are accepted.
					if (msMaxAge > 0 && (ms_age < 0 || ms_age > msMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the audio service about the loaded playlist
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and must be caught first, so
				// that a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		// The intent names this service explicitly, and its action picks the branch in
		// onHandleIntent.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio83231_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts the stored playlist whatever its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/*
	 * Synchronously saves a playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name, or no playlist, ends with ERROR_SAVING and an error broadcast
		// that has no playlist id; a null name also adds no filename extra.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
        }
		else {
			setStatus(PlaylistStatus.SAVING);
		}

		// A loader wrapped around the given playlist performs the write.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, fileName);
			// SAVED is set only when save returns without an IOException, and only then is the
			// saved broadcast sent.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * These helpers read the stored preference, not the field, so they work without a service
	 * instance and return the last status committed by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		boolean result = (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	/**
	 * Sets the status variable, which holds the current status of the PlaylistManager, and saves the current status
	 * in the application SharedPreferences, within the application's private storage.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The "STATUS" key must match the key that readStatus checks and reads.
		storeStatus("STATUS", status);
	}
	
	/**
	 * Stores the given status under the given key in the manager's private preferences.
	 */
	private void storeStatus(String name, PlaylistStatus value) {
		// commit writes synchronously, so a readStatus call made after setStatus returns sees the
		// new value.
		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * This returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
	 	intent.setAction(ACTION_PLAYLIST_SAVED);
	 	intent.addCategory(Intent.CATEGORY_DEFAULT);
	 	intent.putExtra(EXTRA_FILENAME, fileName);
	 	// broadcastManager is assigned in onCreate, so every broadcast helper depends on onCreate
	 	// having run.
	 	broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
	 	intent.setAction(ACTION_ERROR);
	 	intent.addCategory(Intent.CATEGORY_DEFAULT);
	 	// The status sent is whatever setStatus last set, for example CANCELLED_LOADING or
	 	// ERROR_SAVING, which lets receivers tell failures apart.
	 	intent.putExtra(EXTRA_STATUS, status.name());
	 	if (fileName != null) {
	 		intent.putExtra(EXTRA_FILENAME, fileName);
	 	}
	 	if (playlistId != null) {
	 		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	 	}
	 	broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel a running load or expansion, unless a save is in progress
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is cancelled by setting its state directly; with a SAVING status it is
			// left alone so a save is not cut off.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			// The expander is cancelled whatever the status is.
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {		
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {				
				/*
				 * Given a file name, load the playlist from that file.
				 */
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				long oneDay = 1000L * 60L * 60L * 24L;
				// The one-day default of 86,400,000 ms applies only when the extra is absent;
				// createLoadIntent always sends 0, which accepts any age.
				long msMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDay);	
				
				// An empty name is rejected before any loader is made, and the error broadcast
				// carries ERROR_LOADING.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, msMaxAge);
				// Cancellation is checked after loading returns, so a cancel during the load turns
				// even a loaded playlist into CANCELLED_LOADING. An expander cancelled by an
				// earlier request counts as well.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
					 	broadcast.setAction(ACTION_PLAYLIST_LOADED);
					 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					 	// currentPlaylist is replaced before the broadcast goes out, so receivers
					 	// that call getCurrentPlaylist get the new playlist.
					 	currentPlaylist = playlist;
					 	broadcast.putExtra(EXTRA_FILENAME, fileName);
					 	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					 	broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
				 	broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				 	// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
				 	broadcast.putExtra(EXTRA_STATUS, status.name());
				 	broadcast.putExtra(EXTRA_FILENAME, fileName);
				 	broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is set before the check for a playlist, so isExpanding is briefly true
				// even when there is nothing to expand.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array resource ids must be supplied; a missing one passes the
					// default 0 to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. With the flag set, the save is then
					// attempted and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is seeded with the current playlist's id and title, and
							// then its description, author, image and category, so the expanded
							// playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.category = playlist.category;
								// expand is given the four parallel string arrays, and build
								// produces the resulting playlist.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This cancellation check runs only after expansion returns, so a cancel
					// during expand discards its result.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
						 	broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						 	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						 	// The expanded playlist replaces currentPlaylist before the broadcast,
						 	// as in the load branch.
						 	currentPlaylist = expandedPlaylist;
						 	broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						 	broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no playlist in memory, the error broadcast carries neither a file name
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and writes currentPlaylist, which is null unless
				// a load, an expand or setCurrentPlaylist has set it.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because intents for onHandleIntent queue
			// behind the running job, whereas these flags reach the job while it is still running.
			if (ACTION_CANCEL.equals(action)) {
				// Cancels any running load or expansion
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stop the Android Service, which will cause onDestroy to be called
				stopSelf();
			}
		}
		
		// The super call still queues every intent, CANCEL included, for onHandleIntent; its empty
		// CANCEL branch makes that a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
