package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev278432.app416902.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app416902.Playlist.PlaylistLoader;
import com.mivorio.dev278432.app416902.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each status change
 * is also written to shared preferences, so other components can read it with readStatus. The
 * loaded playlist is kept in a static field that is shared across the process.
 */
public class Radio83223_PlaylistManager extends IntentService {

	/** Action to load a playlist. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Action to expand a playlist. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Action to save a playlist. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Action to cancel loading a playlist. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Extra for filename. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	
    /** Extra for playlist id. */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	
    /** Extra for max age in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra for files resource id. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";

	/** Extra for titles resource id. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra for descriptions resource id. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra for track types resource id. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra for save flag. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra for status. */
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

	/** Broadcast action for playlist saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast action for playlist loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
    /** Broadcast action for playlist not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action for playlist expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast action for errors. */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Shared preferences file name. */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83223.PlaylistManager";
	
	/** Shared preferences key for status. */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/** Loaded playlist. */
	private static Playlist loadedPlaylist;
	
	/** Status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Playlist loader. */
	private volatile PlaylistLoader loader;
	
	/** Playlist expander. */
	private volatile PlaylistExpander expander;
	
	/** Cancelled? */
	private volatile boolean cancelled;
	
	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service, naming its worker thread.
	 */
	public Radio83223_PlaylistManager() {
		super("Radio83223_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file, accepting it whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check. Without this extra, the LOAD handler falls back to a
		// one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist from a persisted location.
	 * 
	 * @param filename
	 *            The filename.
	 * @param maxAgeMillis
	 *            The maximum acceptable age of the persisted playlist. Zero
	 *            or less means no limit.
	 * 
	 * @return The playlist, or null if not found or too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
		// Kept in a field so onStartCommand and onDestroy can cancel it from another thread while
		// this load runs.
		loader = new PlaylistLoader();
        
        if (loader != null) {        	
			try {
				// Age is measured from the time the request started. For example, a file saved
				// 90,000,000 ms earlier is older than the 86,400,000 ms default, so it counts as
				// STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Nothing to return if the load was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load leaves the status unchanged here and returns null; a failed
					// one sets ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long age = now - loader.timestamp;
				// When a limit is set, a negative age (saved "in the future") also counts as
				// stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// No playlist is returned, so the caller broadcasts NOT_LOADED with status
					// STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent stores it in
					// loadedPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; swapping the two catches will not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return result;
	}
	
	/**
	 * Retrieves the last saved status.
	 * 
	 * @param contextWrapper
	 * 
	 * @return The saved status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusName =
				prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// Status is stored by enum name. Renaming a PlaylistStatus constant makes an older
			// stored value throw in valueOf.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}	
	
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;        
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
		    // Set status to saving
		    setStatus(PlaylistStatus.SAVING);        		
			loader = new PlaylistLoader(playlist);
	        if (loader != null) {        	
	    		try {
	    			loader.save(this, filename);
						success = true;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	        }
        }
		if (success) {
    		// Set status to saved
    	    setStatus(PlaylistStatus.SAVED);
    		// Broadcast that we saved
			broadcastSaved(filename);
		} else {
    		// Set status to error saving
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// Broadcast error
    		broadcastError(filename, null);
    	}    		
	}
	
	/**
	 * Broadcasts that the playlist was saved.
	 * 
	 * @param filename
	 *            The filename.
	 */
	private void broadcastSaved(String filename)
	{
		// Broadcast that we saved the playlist
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Sets the status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the stored copy are updated together. commit() writes synchronously on the
		// worker thread, so readStatus sees the new value as soon as this returns.
		persistStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Persist a single value into preferences.
	 * 
	 * @param key the key
	 * @param status the value
	 */
	private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs =
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        	    editor.putString(key, status.name());
        	    editor.commit();
        	}
    	}
	}

	/**
	 * Broadcast an error.
	 * 
	 * @param filename
	 *            The filename.
	 * @param playlistId
	 *            The playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the current status field, so callers set the status before calling this.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    	    intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(intent);
	}
    
    /** Get the playlist. */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

	/**
	 * Are we expanding the playlist
	 * 
	 * @return Whether we not we are.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}	

	/**
	 * Are we loading the playlist?
	 * 
	 * @return Whether we not we are.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * Are we saving the playlist
	 * 
	 * @return Whether we not we are.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Defaults to one day
		        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        if (filename != null && !"".equals(filename)) {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        	
		        	// Cancellation is reported even if a playlist came back. The expander checked
		        	// here may be one left from an earlier EXPAND in this service instance.
		        	if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else if (playlist != null) {
	    				if (playlist != null) {
			    			// Broadcast that we loaded the playlist
		                	Intent intent2 = new Intent();
		                	intent2.setAction(BROADCAST_PLAYLIST_LOADED);
		                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Stored before the broadcast, so receivers calling getLoadedPlaylist
		                	// get this playlist.
		                	loadedPlaylist = playlist;
		                	intent2.putExtra(EXTRA_FILENAME, filename);
		                	intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcastManager.sendBroadcast(intent2);
	    				}
	    			} else {
		    			// Broadcast that we failed to load
		            	Intent intent2 = new Intent();
		            	intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	intent2.addCategory(Intent.CATEGORY_DEFAULT);
		        		intent2.putExtra(EXTRA_STATUS, status.name());
		        		intent2.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(intent2);
	    			}
		        } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setLoadedPlaylist cannot change the playlist
				// partway through expansion.
				Playlist loadedPlaylist = Radio83223_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					// Error and cancel broadcasts carry the id of the playlist that was asked to
					// expand, not the id of the result.
					String requestingPlaylistId = loadedPlaylist.id;
					// All four arrays are required. A missing extra leaves 0, which getStringArray
					// rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test and is
					// then refused by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        
			    	Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so a CANCEL handled in onStartCommand can reach it.
							expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's shuffle, play and
								// repeat modes and its start index.
								expander.shuffleMode = loadedPlaylist.shuffleMode;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.repeatMode = loadedPlaylist.repeatMode;
								expander.category = loadedPlaylist.category;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
			    	if (expander != null && expander.isCancelled()) {
			    		// Be sure to return original playlist id
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, requestingPlaylistId);
			    	} else {
			    		// Publish the expanded playlist if valid
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
				    		// AudioService is given the expanded playlist before the static field
				    		// is replaced with it.
				    		AudioService.onPlaylistExpanded(result);
			    			// Broadcast that we expanded the playlist
		                	Intent intent2 = new Intent();
		                	intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Replaced before the broadcast, so receivers read the expanded
		                	// playlist.
		                	Radio83223_PlaylistManager.loadedPlaylist = result;
		                	intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    		broadcastManager.sendBroadcast(intent2);
			    			if (saveAfterExpanding) {
			    				// Saving happens after EXPANDED is broadcast, so the status then
			    				// moves on to SAVING and then SAVED or ERROR_SAVING.
			    				savePlaylist(result, filename);
			    			}
						} else {
				    		// Broadcast that we failed to expand playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, requestingPlaylistId);
				    	}    		
			    	}
				} else {
		    		// Broadcast that we failed to expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    	// Saves whatever loadedPlaylist currently holds. If it is null, the outcome is
		    	// ERROR_SAVING.
		    	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time. A cancel waiting in that queue would only arrive after the
			// job it targets.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    // The cancel intent is still queued by super. onHandleIntent receives it later and does
	    // nothing with it.
	    return super.onStartCommand(intent,flags,startId);
	}
	
}
