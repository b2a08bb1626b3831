package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service of the Playlist Manager. Supports actions to load, expand, save
 * and cancelling loading (i.e. loading and expanding) a playlist.
 * 
 * When called to load a playlist, a "max age" may be given.  A locally saved
 * playlist file that is older than this number of milliseconds is reported as
 * stale instead of being loaded.
 * 
 * To enable other components (Activities, Services, etc.) to respond to the 
 * results of the playlist manager, this class uses a LocalBroadcastManager, 
 * which sends broadcast messages to registered listeners.  The prefix of the
 * broadcast actions can be obtained from the {@link #getActionPrefix()} method.
 */
public class Radio83221_PlaylistManager extends IntentService {

	/** 
	 * Action to load a playlist file into a playlist object.  You can call it
	 * with a max age (in milliseconds); a locally saved file that is older than
	 * the max age is reported as stale and is not loaded.
	 * 
	 * Requirements:
	 * - Must include an extra with the fully-qualified key: 
	 * 		Radio83221_PlaylistManager.EXTRA_FILENAME - The name of the file containing the playlist that is to be loaded.
	 * - May include an extra with the fully qualified key:
	 * 		Radio83221_PlaylistManager.EXTRA_MAX_AGE_MILLISECS - The maximum age, in milliseconds, of the file that is stored locally.
	 * 
	 * Result:
	 * - A broadcast message containing the filename and the id of the newly
	 *   loaded playlist, or a broadcast message containing the status if the
	 *   playlist was not loaded.
	 */
    public static final String ACTION_LOAD = 
    		"com.mivorio.dev278432.app416902.Radio83221" + 
    		".PlaylistManager.action.LOAD";

	/** 
	 * Action to expand the current playlist with the tracks found in string array 
	 * resources.  The resource ids of the string array resources containing the 
	 * files, titles, descriptions and track types must be passed as extras in the intent.
	 * 
	 * Requirements:
	 * - Must currently be holding a playlist (e.g. from a previous load operation).
     *   
     * Result:
     * - A broadcast message containing the id of the expanded playlist.
	 */
    public static final String ACTION_EXPAND = 
    		"com.mivorio.dev278432.app416902.Radio83221" +
    		".PlaylistManager.action.EXPAND";
    
	/** 
	 * Action to save the current playlist to a local file.
	 * 
	 * Requirements:
	 * - Must include an extra with the fully-qualified key: 
	 * 		EXTRA_FILENAME - The name of the file in which to store the local playlist file.
	 */
    public static final String ACTION_SAVE = 
    		"com.mivorio.dev278432.app416902.Radio83221" +
    		".PlaylistManager.action.SAVE";

	/** 
	 * Action to cancel loading/expanding a playlist.  It is handled in
	 * {@link #onStartCommand}, which cancels the running tasks and stops the service.
	 * 
	 * Requirements:
	 * - Nothing
	 */
    public static final String ACTION_CANCEL = 
    		"com.mivorio.dev278432.app416902.Radio83221" +
    		".PlaylistManager.action.CANCEL";

	/** 
	 * Extra (string) value in an intent used to obtain the name of the file 
	 * containing a playlist.
	 */
    public static final String EXTRA_FILENAME = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.FILENAME";

	/** 
	 * Extra (long) value in an intent used to obtain the maximum age (in milliseconds) of 
	 * the locally-stored file, beyond which the file is reported as stale.
	 */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** 
	 * Resource id of the string array that contains the filenames of tracks to be
	 * expanded into the playlist.  This value is passed as an extra to
	 * the intent used to expand the playlist.
	 */
    public static final String EXTRA_FILES_RES_ID = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.FILES_RES_ID";

	/** 
	 * Resource id of the string array that contains the titles of tracks 
	 * to be expanded into the playlist.  This value is passed as an extra to
	 * the intent used to expand the playlist.
	 */
    public static final String EXTRA_TITLES_RES_ID = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.TITLES_RES_ID";

	/** 
	 * Resource id of the string array that contains the descriptions of tracks 
	 * to be expanded into the playlist.  This value is passed as an extra to
	 * the intent used to expand the playlist.
	 */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** 
	 * Resource id of the string array that contains the track types of  
	 * tracks to be expanded into the playlist.  This value is passed as an extra to
	 * the intent used to expand the playlist.
	 */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** 
	 * <p>Extra (boolean) value in an intent used to indicate whether, after the extra 
	 * playlist tracks are expanded, the Playlist Manager should save the playlist.</p>
	 * 
	 * <p>It is ignored if the filename extra is blank.</p>
	 */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** 
	 * Extra (string) containing the current status of a playlist.
	 */
    public static final String EXTRA_STATUS = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.STATUS";

	/** 
	 * Extra (string) containing the identifier of a playlist.  It is sent along 
	 * with the results so that receivers can check that the playlist is the one 
	 * they expect and ignore any out-of-date results.
	 */
    public static final String EXTRA_PLAYLIST_ID = 
    		"com.mivorio.dev278432.app416902." +
    		"PlaylistManager.extra.PLAYLIST_ID";

    /** Broadcast of status when a playlist finishes loading. */
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev278432.app416902.Radio83221." + 
    		"PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast of status when a playlist has not been successfully loaded. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		"com.mivorio.dev278432.app416902.Radio83221." + 
    		"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast of status when a playlist finishes expanding. */
	static final String BROADCAST_PLAYLIST_EXPANDED = 
    		"com.mivorio.dev278432.app416902.Radio83221." + 
    		"PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast of status when a playlist is saved successfully. */
	static final String BROADCAST_PLAYLIST_SAVED = 
    		"com.mivorio.dev278432.app416902.Radio83221." + 
    		"PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast of status for an error when an operation is completed. */
	static final String BROADCAST_ERROR = 
    		"com.mivorio.dev278432.app416902.Radio83221." + 
    		"PlaylistManager.broadcast.ERROR";

	/**
	 * Shared preferences file and key to use to store settings associated with
	 * storing the playlist manager's status.
	 */
    private static final String SHARED_PREFS_FILE = 
    		"com.mivorio.dev278432.app416902.Radio83221.PlaylistManager";
    /**
     * The stored value is the enum constant's name(), written by saveStatus and parsed back with
     * PlaylistStatus.valueOf in readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

	/**
	 * @return The prefix on action names that can be filtered by listeners.
	 */
	public static String getActionPrefix() {
		// Every ACTION_* and BROADCAST_* string starts with this prefix. The EXTRA_* keys don't,
		// because they lack the "Radio83221." segment.
		return "com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.";
	}

	/**
	 * Assigned in onCreate, so every broadcast below depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

    // The following keep copies of thread/task objects so that they can be
    // cancelled if the service is killed.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by ACTION_CANCEL, this flag is never cleared for this service instance. Later load
	 * or expand intents handled by the same instance are therefore reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an intent that loads the given playlist file without a max age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Radio83221_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 turns off the staleness check in loadPlaylist. Leaving the extra out would
		// apply the one-day default from onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Utility method used to obtain the stored status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Without a stored value this returns UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String name = prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string must be an exact constant name. If a PlaylistStatus constant
				// is renamed, a value saved under the old name makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(name);
			}
		}

		return result;
		
	}

	/**
	 * @return <code>true</code> if the manager is currently loading or expanding 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		boolean result;
		// This reads the persisted status, not the service field. It works without a service
		// instance and keeps the last written value after the service stops.
		PlaylistStatus status = readStatus(context);
		
		result = 
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
		return result;
		
	}

	/**
	 * @return <code>true</code> if the manager is currently expanding 
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		boolean result;
		PlaylistStatus status = readStatus(context);
		
		result = 
			status == PlaylistStatus.EXPANDING;
		return result;
		
	}
	

	/**
	 * @return <code>true</code> if the manager is currently saving to a file or 
	 *   expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		boolean result;
		PlaylistStatus status = readStatus(context);
		
		result = 
			status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
		return result;
		
	}
	
	/** Static so that it is kept between start commands, e.g. a load followed 
	 * by an expand. */
	private static Playlist currentPlaylist;

	/**
	 * Creates a new instance of the playlist manager.  However, as with all instances Services, 
	 * this is seldom called directly by local components. Instead, it is created by the OS and
	 * called with {@link #onStartCommand} and {@link #onHandleIntent}.
	 */
	public Radio83221_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio83221_PlaylistManager");
	}

	/**
	 * @return The playlist that is currently loaded in the manager's memory.  
	 * 	This is updated whenever the manager loads or expands a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Only onHandleIntent replaces this, after a successful load or expand, and it does so
		// before broadcasting.
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that is currently held in the manager's memory.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The next ACTION_EXPAND or ACTION_SAVE works on whatever is set here.
		currentPlaylist = playlist;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// During a save, loader refers to the saving loader created in savePlaylist, so it is left
		// untouched. Only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = 
							Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		// The tasks are cancelled before super.onDestroy() shuts down the worker thread.
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Extracts parameters from the intent, performs the requested load, expand or 
	 * save action, broadcasts a message with the results, and then returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
        // When the intent is null, nothing is done and no broadcast is sent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                status = PlaylistStatus.LOADING;
                saveStatus(PREF_STATUS, status);

                final String filename = 
                		intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day when the extra is absent. For example, a file saved 25
                // hours ago is then reported as STALE.
                final long maxAgeMillisecs =
                		intent.getLongExtra(
                				EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
               	// A null or empty filename fails immediately with ERROR_LOADING. A null filename
               	// is left out of the error broadcast.
               	if (filename == null || "".equals(filename)) {
	                status = PlaylistStatus.ERROR_LOADING;
	                saveStatus(PREF_STATUS, status);
	                
	                broadcastError(filename, null);
	
               	} else {
	                
	                // Perform the LOAD action (no broadcast until complete):
	                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Cancellation is checked after loadPlaylist returns, so a playlist that did
	                // load is discarded and currentPlaylist keeps its old value. A cancelled
	                // expander from earlier in this instance also counts.
	                if (cancelled || 
	                	(loader != null && loader.isCancelled()) ||
	                	(expander != null && expander.isCancelled())) {
	
	                    // This overwrites whatever status loadPlaylist saved.
	                    status = PlaylistStatus.CANCELLED_LOADING;
	                    saveStatus(PREF_STATUS, status);
	                    
		                broadcastError(filename, null);

	                } else {

		                // Broadcast messages as required:
		                if (playlist != null) {
		                	// Loading was successful.
		                	// Load status saved already in loadPlaylist.
		                	// Trigger a broadcast to let subscribers know that the file was 
		                	// loaded successfully.
		                	if (playlist != null) {
	        	                Intent broadcastIntent = new Intent();
	        	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	                // currentPlaylist is set before the broadcast so that receivers
	        	                // calling getCurrentPlaylist() see the new playlist.
	        	                currentPlaylist = playlist;
	        	                broadcastIntent.putExtra(
	        	                		EXTRA_FILENAME, filename); 
	        	                broadcastIntent.putExtra(
	        	                		EXTRA_PLAYLIST_ID, playlist.id); 
	        					broadcastManager.sendBroadcast(
	        	                		broadcastIntent);
		                	}
		                } else {
		                	// Loading failed
		                	// Load status saved already in loadPlaylist
		                	// Trigger a broadcast to let subscribers know that the file was 
		                	// not loaded.
	        	            Intent broadcastIntent = new Intent();
	        	            // EXTRA_STATUS carries what loadPlaylist left: STALE, NOT_FOUND or
	        	            // ERROR_LOADING.
	        	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	            broadcastIntent.putExtra(
	        	            		EXTRA_STATUS, status.name()); 
	        	            broadcastIntent.putExtra(
	        	            		EXTRA_FILENAME, filename);
	        				broadcastManager.sendBroadcast(broadcastIntent);
		                }
	                }
                
                }
        		
            } else if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                saveStatus(PREF_STATUS, status);

                // A local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistIdentifier = playlist.id;
                    
                    // A missing id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist. In practice all
                    // four ids must be supplied.
                    int filesResId =
                    		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                    		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                    		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                    		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = 
                    		intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                    		!"".equals(filename) && 
                    		intent.getBooleanExtra(
                    				EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus(PREF_STATUS, status);

            			broadcastError(null, playlist.id);
            			return;
                    } else if (playlist != null) {
                    	Resources resources = getResources();
                    	if (resources != null) {
    	                	// The expander keeps the playlist id, so the expanded playlist can be
    	                	// matched by receivers holding the same id.
    	                	expander = 
    	                			new Playlist.PlaylistExpander(
    	                					playlist.id,
    	                					playlist.title);
    	                	if (expander != null) {
    		                	String[] files = resources.getStringArray(filesResId);
    		                	String[] titles = resources.getStringArray(titlesResId);
    		                	String[] descriptions = resources.getStringArray(descriptionsResId);
    		                	String[] trackTypes = resources.getStringArray(trackTypesResId);
    			                // The current playlist's metadata is copied into the expander
    			                // before expand runs; the tracks come from the four arrays.
    			                expander.author = playlist.author;
    			                expander.description = playlist.description;
    			                expander.title = playlist.title;
    			                expander.category = playlist.category;
    		
    			                expandedPlaylist = expander.expand(
    			                		files, titles, descriptions, trackTypes).build();
    			                
    	                	}
    	                }
                    }
                    
                    // The expander can be cancelled from the main thread while addTracks runs. In
                    // that case its result is dropped and currentPlaylist is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus(PREF_STATUS, status);

            			broadcastError(null, playlistIdentifier);
            			
                    } else {

    	                if (expandedPlaylist != null) {
    	                	// Successfully expanded
    		                status = PlaylistStatus.EXPANDED;
    		                // EXPANDED is persisted before AudioService is notified and before the
    		                // broadcast.
    		                saveStatus(PREF_STATUS, status);
    	                	
    		                // Let the audio service know that the playlist has been expanded.
    		                AudioService.onPlaylistExpanded(expandedPlaylist);
    	                	
    	                	// Let subscribers know that the expansion has succeeded.
    	                	if (expandedPlaylist != null) {
    	        	            Intent broadcastIntent = new Intent();
    	        	            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	        	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        	            // currentPlaylist is replaced before the broadcast, as in the load
    	        	            // path.
    	        	            currentPlaylist = expandedPlaylist;
    	        	            broadcastIntent.putExtra(
    	        	            		EXTRA_PLAYLIST_ID, 
    	        	            		expandedPlaylist.id); 
    	        				broadcastManager.sendBroadcast(
    	        	            		broadcastIntent);
    	                	}
    	                	
    	                	// Save it if needed:
    	                	if (saveAfterExpanding) {
    	                		// The save runs after the EXPANDED broadcast. The persisted status
    	                		// then moves on to SAVING and then SAVED or ERROR_SAVING.
    	                		savePlaylist(expandedPlaylist, filename); 
    	                	}
    	                	
    	                } else {
    	                	// Expansion failed
    		                status = PlaylistStatus.ERROR_EXPANDING;
    		                saveStatus(PREF_STATUS, status);

    		                broadcastError(null, playlistIdentifier);
    	                }
                    }
                } else {
                	// Nothing to expand
	                status = PlaylistStatus.ERROR_EXPANDING;
	                // With no current playlist, the error broadcast carries neither a filename nor
	                // a playlist id.
	                saveStatus(PREF_STATUS, status);

	                broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist once the arguments have
                // been checked.
                status = PlaylistStatus.SAVING;
                saveStatus(PREF_STATUS, status);

                final Playlist playlist = currentPlaylist;
                final String filename = 
                		intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
        		// Already handled in onStartCommand.
            }
        }
    }
	
	/**
	 * Loads the playlist from the given file, unless the saved file is older than 
	 * the max age.
	 * 
	 * @return The loaded playlist if successful, or null if unable to load it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Returns null when the file is stale, not found or unreadable, or when the loader is
		// cancelled or fails after open. The reason is left in status.
		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		    try {
		    	
		        // Current time, used to work out the age of the saved file.
		    	long timestamp = System.currentTimeMillis();
		        loader.load(this, filename);
		        if (!loader.isCancelled() && !loader.hasFailed()) {
		        	// A file older than the max age (if any) is stale and isn't loaded.
		        	long age = timestamp - loader.timestamp;
		        	// A maxAgeMillisecs of 0 or less disables the check. A negative age, meaning
		        	// the saved time lies ahead of the clock, also counts as stale. For example,
		        	// with a max of 86,400,000 and an age of 90,000,000, the file is STALE.
		        	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
			            status = PlaylistStatus.STALE;
			            saveStatus(PREF_STATUS, status);
		        	} else {
			            playlist = loader.getPlaylist(this);
			            status = PlaylistStatus.FRESH;
			            saveStatus(PREF_STATUS, status);

			            AudioService.onPlaylistLoaded(playlist);		        		
		        	}
		        } else if (!loader.isCancelled()) {
		            status = PlaylistStatus.ERROR_LOADING;
		            saveStatus(PREF_STATUS, status);
		        }
		
		    } catch (FileNotFoundException e) {
		        // This catch must stay before the IOException catch, because FileNotFoundException
		        // is its subclass. It reports NOT_FOUND instead of ERROR_LOADING.
		        status = PlaylistStatus.NOT_FOUND;
		        saveStatus(PREF_STATUS, status);
		    } catch (IOException e) {
		        e.printStackTrace();
		        status = PlaylistStatus.ERROR_LOADING;
		        saveStatus(PREF_STATUS, status);
		    }
		}
		
		return playlist;
	}
	
	
	/**
	 * <p>Shared method between ACTION_EXPAND and ACTION_SAVE to save the playlist.</p>
	 * 
	 * <p>Requires a reference to the playlist to save and a filename for the local 
	 * file.</p>
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	
        // Any failure below, including a null playlist or a null or empty filename, goes through
        // the ERROR_SAVING block at the end.
        boolean failed = false;
        if (playlist == null || filename == null || "".equals(filename)) {
        	failed = true;
        } else {
            
            status = PlaylistStatus.SAVING;
            saveStatus(PREF_STATUS, status);

            // This replaces the loader field. onDestroy skips it while the status is SAVING, but
            // ACTION_CANCEL still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    
	                // SAVED is recorded only if save() returned without throwing.
	                status = PlaylistStatus.SAVED;
	                saveStatus(PREF_STATUS, status);

	                // Let subscribers know that the playlist has been saved.
    	            Intent broadcastIntent = new Intent();
    	            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadcastIntent.putExtra(
    	            		EXTRA_FILENAME, filename); 
    				broadcastManager.sendBroadcast(
    	            		broadcastIntent);
                	
                } catch (IOException e) {
                    e.printStackTrace();
                	failed = true;
                }
            }
        }
        
        if (failed) {
            status = PlaylistStatus.ERROR_SAVING;
            saveStatus(PREF_STATUS, status);

            broadcastError(filename, null);
        }
	}
	

	/**
	 * Utility method used to store the status in shared preferences, so it can be 
	 * readily obtained by other components.
	 * 
	 * @param key
	 * 	Key in which to store the status.  In most cases, should be
	 * 	<code>Radio83221_PlaylistManager.PREF_STATUS</code>.
	 * @param status
	 * 	Status to update in the preferences file.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		
		// commit() writes synchronously, so a component reading the status right after a broadcast
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
		
	}
	

	/**
	 * EXTRA_STATUS comes from the status field, so callers must set status before calling this.
	 * Null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
        		EXTRA_STATUS, status.name()); 
        if (filename != null) {
	        broadcastIntent.putExtra(
	        		EXTRA_FILENAME, filename); 
        }
        if (currentPlaylistId != null) {
	        broadcastIntent.putExtra(
	        		EXTRA_PLAYLIST_ID, currentPlaylistId); 
        }
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 * Checks for a cancellation intent and cancels the load/expand tasks before 
	 * the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		// Cancel the operation
        		cancelled = true;
        		if (loader != null) {
        			loader.state = 
        				Playlist.PlaylistLoader.LoadState.CANCELLED;
        	    }
        	    if (expander != null) {
        	        expander.cancel();
        	    }

        		// Stop the service now.
                stopSelf();
        		
            }
        }

		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
