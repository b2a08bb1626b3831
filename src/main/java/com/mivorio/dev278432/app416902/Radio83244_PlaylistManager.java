/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Progress is tracked as a
 * PlaylistStatus that setStatus both holds in a volatile field and persists under the key
 * "STATUS", so the static is… helpers can read it without a service instance. The current playlist
 * lives in a static field: loading or expanding replaces it, and saving writes whatever it holds,
 * so expand and save need an earlier load or setCurrentPlaylist. Outcomes are reported as local
 * broadcasts, along with calls into AudioService for loaded and expanded playlists.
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
 * Service providing asynchronous loading, expanding and saving of the playlist used by the app.
 */
public class Radio83244_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.";
	/**
	 * ACTION_PREFIX with its trailing dot dropped, giving
	 * "com.mivorio.dev278432.app416902.Radio83244.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/** 
	 * Input action
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Input action
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Input action to save the current playlist to a file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Cancels any current load, expand, or save activities.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
	 * must use these constants rather than rebuilding the keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";
	
	/**
	 * Input parameter
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Input parameter (for ACTION_LOAD)
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX  + "MAX_AGE_MILLISECS";
	
	/**
	 * Input parameter (for ACTION_EXPAND)
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 
	
	/**
	 * Input parameter (for ACTION_EXPAND)
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 
	
	/**
	 * Input parameter (for ACTION_EXPAND)
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 
	
	/**
	 * Input parameter (for ACTION_EXPAND)
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Input parameter (for ACTION_EXPAND)
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
	
	/**
	 * Extra carrying the playlist id in the broadcasts sent by this service.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/** 
	 * Prefix of the broadcast actions sent by this service.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Broadcast action sent only if error occurs in loading, expanding, or saving playlist. Includes the status of 
	 * the playlist when the error occurred.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Broadcast when a playlist has been saved. Includes the filename.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Extra carrying the name of the current status.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Broadcast when a playlist is loaded successfully.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast when a playlist is not loaded (caused by an error during loading).
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	
	
	/**
	 * The expander, status and loader fields are written on the worker thread and read or changed
	 * from the main thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander; 
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Radio83244_PlaylistManager() {
		super("Radio83244_PlaylistManager");
	}

	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; a load intent without this extra
	 * would instead get the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83244_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}
	
	
    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. The status
     * says which, except for cancelled, where it stays as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	
    	Playlist playlist = null;
    	
    	// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) { 
        	try {
        		
				long now = System.currentTimeMillis(); 
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
				
					// Age of the stored playlist at request time, measured from the loader's
					// timestamp.
					long age = now - loader.timestamp;
					// Max age <= 0 accepts any file; otherwise age must fall in 0..max. For
					// example, with max 86,400,000 ms, a timestamp 90,000,000 ms old is STALE, and
					// a timestamp in the future gives a negative age, which is also STALE.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						
						playlist = loader.getPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
        	} catch (FileNotFoundException e) {
        		// No saved playlist file yet
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	} 
        }
		return playlist;
	}
	
	
	
	
	/**
	 * Reads the persisted status, or UNKNOWN when none has been stored; the stored value must be
	 * an enum name, as saveStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
	        result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
		
		
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}



	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio83244_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	
	
	
	
	/**
	 * Null or empty input reports ERROR_SAVING without touching the file; otherwise status goes
	 * SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when the
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy sees this save and, because status is
			// SAVING, leaves it uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	
	
	
	/**
	 * Every status change goes through here, so the field and the stored copy that static readers
	 * see stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}


	
	
	
	private void broadcastSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}

	
	
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker goes
				// on.
				editor.commit();
			}
		}
	}

	/**
	 * These queries use the stored status, which persists across service instances, so they can
	 * report the last status of an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
	}
	
	
	
	
	/**
	 * Carries the current status name, so callers set the failure status first, as every caller
	 * here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);
	}
	
	
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, since every broadcast method uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; a pending or running load, and any pending or
		// running expansion, are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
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
				// Without the extra, a saved playlist older than 24 hours (86,400,000 ms) counts
				// as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation via the flag, the loader or the expander turns any outcome into
					// CANCELLED_LOADING with an error broadcast instead of a LOADED or NOT_LOADED
					// broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before broadcasting, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(result);
							}
						} else {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
							// LOADING if the loader was cancelled.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(result);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four array ids default to 0 when absent, and getStringArray fails for an
					// id that does not exist, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename or when the flag is absent; a null
					// filename still passes here and later ends as ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so a CANCEL intent can stop it mid-expansion;
							// description, image URL, author and category are copied from the
							// current playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = 
										expander
											.expand(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					// An expander cancelled during expand yields CANCELLED_EXPANDING even if a
					// playlist was built.
					if (expander == null || !expander.isCancelled()) { 
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Order is AudioService, then the expanded broadcast, then the
							// optional save, whose SAVING and SAVED or ERROR_SAVING statuses
							// replace EXPANDED.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {								
								Intent result = new Intent();
								result.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(result);
							}

							if (savePlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries no playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING for bad input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


  
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service, which leads to onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
