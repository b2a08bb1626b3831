/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with the
 * intent action choosing the path. Each path records its progress as a status held in a field and
 * committed to shared preferences, so other components can poll it through the static read helpers
 * without a service instance. Results and failures go out as local broadcasts carrying the
 * filename, playlist id or status name. A loaded or expanded playlist is kept in a static field,
 * and expand and save read their input from it, so a load must come first.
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

public class Shoutcastradio_1621964030_23ecff72a7_PlaylistManager extends IntentService {
	public static String getPrefix() {
		return "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.";
	}
	
	/**
	 * These extra keys are read from request intents and also written into outgoing broadcasts, so
	 * receivers use the same constants to read the filename, playlist id and status.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    /**
     * Only LOAD, EXPAND and SAVE have branches in onHandleIntent; CANCEL is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcasts are sent through LocalBroadcastManager, so only receivers in this app process get
     * them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Status is stored in this preferences file so it outlives the service instance and can be
	 * read by the static helpers from any context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Shoutcastradio_1621964030_23ecff72a7.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These hold the job in progress so cancel requests and onDestroy can reach it from the main
	 * thread; the loader field serves both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared here, so afterwards every load or expand request
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance that produced it; load and expand
	 * replace it, and expand and save read from it.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
    public Shoutcastradio_1621964030_23ecff72a7_PlaylistManager() {
        super("Shoutcastradio_1621964030_23ecff72a7_PlaylistManager");
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Replaces the playlist that the next expand or save request will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
	/**
	 * Reads the persisted status rather than the instance field, so it works with no service
	 * instance; UNKNOWN and every finished state give false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);    		
	  		
	  	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;    		 		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);    		
	  		
	  	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;    		 		
	}
	    
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, unlike the one-day
	 * default used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1621964030_23ecff72a7_PlaylistManager.class);    	
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into a
	 * constant with valueOf, so it must match a PlaylistStatus name exactly.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		
	    // Created here because all the worker-thread paths send their results through it.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; a running or pending
		// load is only marked CANCELLED through its state field, and a running or pending
		// expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the job
		// already running on the worker instead of waiting behind it.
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

	    		// stopSelf ends the service, and onDestroy then cancels any job that is still
	    		// pending.
	    		stopSelf();
	        }
	    }
		
		// The cancel intent is still queued, but onHandleIntent has no branch for it, so nothing
		// more happens.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles each queued request in turn on the worker thread. Every branch ends by sending a
        // broadcast that describes the outcome, so callers learn the result only through
        // receivers.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
            	// reports true for the whole attempt.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default, 86400000 ms, applies only when the extra is missing;
            	// createLoadIntent always sends 0.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l); // one day
            
            	Playlist loaded = null;
            	
            	// A null or empty filename skips loading and reports ERROR_LOADING; the error
            	// broadcast has no filename extra when the name is null.
            	if (filename != null && !"".equals(filename)) {
        			loaded = loadPlaylist(filename, maxAgeMillisecs);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);

                	return;
            	}
            	
            	// Cancellation takes precedence over the result: even a fully loaded playlist is
            	// dropped and reported as CANCELLED_LOADING, although loadPlaylist has already
            	// passed it to AudioService.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	
            		return;
            	}
            	
            	// The status stays FRESH as loadPlaylist set it, and the playlist becomes the
            	// input for later expand and save requests.
            	if (loaded != null) {            		
            		if (loaded != null) {
                    	Intent broadcast = new Intent();
                      	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                      	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                      	
                      	loadedPlaylist = loaded;
                      	
                      	broadcast.putExtra(EXTRA_FILENAME, filename);
                      	broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    	
                    	broadcastManager.sendBroadcast(broadcast);
                    }   
            		
            		return;
            	} else { 
                	Intent broadcast = new Intent();
                  	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	
                	broadcastManager.sendBroadcast(broadcast);
                	
                	return;
            	}
            }

            if (ACTION_EXPAND.equals(action)) {
            	// Expansion needs a playlist already held in the static field; without one it
            	// fails with ERROR_EXPANDING and a broadcast that has no filename or id.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist expanded = null;
            	
            	Playlist playlist = loadedPlaylist;
            	
            	if (playlist != null) {
            		String playlistId = playlist.id;
                	
                	// Each id names a string-array resource, and the default 0 is not a valid
                	// resource id, so callers must supply all four extras for getStringArray to
                	// succeed.
                	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty; a
                    // missing filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) 
                    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    	
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    	broadcastError(null, playlist.id);

                    	return;
                    } else if (playlist != null) {
                    	Resources res = getResources();
                    	
                    	if (res != null) {        
                    		// The expander is stored in the field before expand runs, so a cancel
                    		// that arrives during expansion can reach it.
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		
                    		if (expander != null) {
                           		String [] files = res.getStringArray(filesId);
                        		String [] titles = res.getStringArray(titlesId);
                        		String [] descriptions = res.getStringArray(descriptionsId);
                        		String [] trackTypes = res.getStringArray(trackTypesId);
                        		
                        		// The loaded playlist's description, author, image URL and
                        		// category are copied onto the expander before it expands.
                        		expander.description = playlist.description;
                        		expander.author = playlist.author;
                        		expander.imageUrl = playlist.imageUrl;
                        		expander.category = playlist.category;
                        		
                        		// expand it
                        		expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            } 
                    	}
                    }
                    
                    // A cancel during expand discards the result even if build produced a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    	broadcastError(null, playlistId);

                    	return;
                    }
                                        
                    // On success AudioService is told of the playlist before the broadcast goes
                    // out, and the expanded playlist replaces the loaded one for later requests.
                    if (expanded != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	AudioService.onPlaylistExpanded(expanded);
                    	
    					if (expanded != null) {                            
                            Intent broadcast = new Intent();
                        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	
                        	loadedPlaylist = expanded;
                        	
                        	broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        	
                        	broadcastManager.sendBroadcast(broadcast);
                    	}                    	
          
                    	// When a save follows, savePlaylist moves the status to SAVING and then to
                    	// SAVED or ERROR_SAVING, and sends its own broadcast.
                    	if (saveAfterExpanding) {
                    		savePlaylist(expanded, filename);	                   		
                    	} else {
                    		return;
                    	}
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);

                    	broadcastError(null, playlistId);

                    	return;
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		broadcastError(null, null);

                	return;
            	}
            	    
            	return;
            }
            
            // Saves whatever playlist the static field holds; if no load or expand has stored one,
            // the result is ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(loadedPlaylist, filename);
            	
            	return;
            }                     
        }
    }
    
    /**
     * Reports ERROR_SAVING with the filename when the playlist is null, the filename is null or
     * empty, or the write throws IOException; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
      	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
       		// Storing the save job in the loader field lets cancel requests reach it, but
       		// onDestroy leaves it running while the status is SAVING.
       		loader = new Playlist.PlaylistLoader(playlist);
    		
    		if (loader == null) {
            	return;
            }
           
            try {
            	loader.save(this, filename);
            	
            	setStatus(PlaylistStatus.SAVED);
            	
            	broadcastPlaylistSaved(filename);
            	
            	return;
            } catch (IOException e) {
    			e.printStackTrace();
            }            	        
    	}
      	
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }
    
    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough. Otherwise
     * it returns null and the status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
     * LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
    		
		if (loader == null) {
        	return playlist;
        }
       
        try {
        	// Taken before loading, so the age is measured from the moment the request started.
        	long timestamp = System.currentTimeMillis();
        	
        	loader.load(this, filename);
        	
        	if (!loader.isCancelled() && !loader.hasFailed()) {
            	long age = timestamp - loader.timestamp;
            	
            	// A max age of 0 or less accepts any age. With the one-day limit, a playlist saved
            	// 2 hours ago has age 7200000, within 86400000, and is FRESH; one saved 30 hours
            	// ago has age 108000000 and is STALE. A negative age, from a saved timestamp later
            	// than now, is STALE unless the max age is 0 or less.
            	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {    
            		playlist = loader.getPlaylist(this);
            		
            		setStatus(PlaylistStatus.FRESH);  
            		
            		AudioService.onPlaylistLoaded(playlist);
            	} else {
            		setStatus(PlaylistStatus.STALE);
            	}   
        	} else if (loader.hasFailed()) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        	
        	return playlist;
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }
		
		return playlist;
    }
    
    /**
     * Every error broadcast carries the current status name, but the filename and playlist id are
     * added only when non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcast = new Intent();
      	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      	broadcast.putExtra(EXTRA_FILENAME, filename);
      	
      	broadcastManager.sendBroadcast(broadcast);
    }
    
	/**
	 * Sets the field and persists it together, so the static readers see the same value as this
	 * instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus(PREFS_STATUS, status);
	}
	
	private void saveStatus(String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				
				// commit writes synchronously, so the status is stored before the worker goes on
				// to broadcast the outcome.
				editor.commit();
			}
		}
	}
    
}
