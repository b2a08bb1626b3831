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
 * Background service that loads, expands and saves playlists.
 */
public class Radio83198_PlaylistManager extends IntentService
{
	/**
	 * ACTION_PREFIX ends with a dot, and the preference file name strips that last character, so
	 * the file is named by the prefix without its trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.";

	/**
	 * Broadcast actions start with ACTION_PREFIX, so a filter built from getActionPrefix() matches
	 * them; extras use the separate EXTRA_PREFIX.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * True if the background process has been cancelled.
	 */
	private volatile boolean cancelled;


	/**
	 * The currently loaded and/or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sends the service's broadcasts to the Activities through the local broadcast manager.
	 */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current loader (also used for saving), kept so that it can be cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current expander, kept so that it can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current status of the Playlist Manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor required for Service
	 */
	public Radio83198_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio83198_PlaylistManager");
	}

	/**
	 * Intent for loading a playlist
	 * @param filename The filename to load the playlist from.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
        Intent result = new Intent(ACTION_LOAD, null, context, Radio83198_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Zero means any file age is accepted, which overrides the 24-hour default that
        // onHandleIntent applies when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}               

    /**
     * Loads a playlist from a file.
     * @param filename The filename to read from.
     * @param maxAgeMillisecs If the file is older than this it is not loaded; zero or less accepts any age.
     * @return The newly loaded playlist, or null if an error occurs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
        	// FileNotFoundException is caught before IOException, its superclass, so a missing
        	// file gives NOT_FOUND rather than ERROR_LOADING.
        	try
            {
            	// The time is taken before open(), so the age is measured from the start of this
            	// call.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	// A cancelled open returns null without changing the status; a failed one sets
            	// ERROR_LOADING.
            	if (!loader.isCancelled() && !loader.hasFailed())
                { 
                	// A timestamp in the future gives a negative age, which counts as STALE unless
                	// maxAgeMillisecs is zero or less. For example, with a limit of 3600000 and a
                	// file 10 minutes old, the age is 600000 and the file is read.
                	long fileAge = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) 
                    {
                        result = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        this.setStatus(PlaylistStatus.STALE);
                }
            	else if (!loader.isCancelled())
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
           }
           catch (FileNotFoundException fex) { this.setStatus(PlaylistStatus.NOT_FOUND); }
           catch (IOException ioex) 
           { 
        	   ioex.printStackTrace();
        	   this.setStatus(PlaylistStatus.ERROR_LOADING); 
        	   
           }
        }
        return result;
    }
    
    /**
     * Retrieves the current state of the Playlist Manager from SharedPreferences
     * @return The current status of the Playlist Manager
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// This name must match the one used in saveStatus, or stored statuses are never seen here.
    	SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return result;        
    }        

    /**
     * @return Prefix used to distinguish Intent Actions for this app/library/context from another.
     * It is also used as the prefix for all broadcasts, so can be used to create an intent filter
     * for all broadcasts from the PlaylistManager.
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    /**
     * Replaces the current playlist with one that has just been loaded or expanded.
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	this.setStatus(PlaylistStatus.SAVING);
            // The loader field is shared with loading; onDestroy checks for SAVING so that a save
            // is never marked cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            	return;
            try
            {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioex) { ioex.printStackTrace(); }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException. The status
        // must be set before broadcastError, which copies it into EXTRA_STATUS.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Stores the current Playlist Manager status in SharedPreferences, so that it will be available
     * to the Activity after the Broadcast has been delivered.
     * @param status The current status of the manager.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	this.saveStatus("STATUS", status);
    }
   
	/**
	 * Sends a broadcast notifying all clients that the playlist has been saved.
	 * @param filename The filename the playlist was saved as.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent nsi = new Intent();
    	nsi.setAction(BROADCAST_PLAYLIST_SAVED);
    	nsi.addCategory(Intent.CATEGORY_DEFAULT);
    	nsi.putExtra(EXTRA_FILENAME, filename);
    	this.broadcastManager.sendBroadcast(nsi);
	}

	/**
	 * Saves the name of a status to SharedPreferences.
	 * @param key The preference key.
	 * @param value The status to store.
	 */
	private void saveStatus(String key, PlaylistStatus value) 
	{
		SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
    	{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
    	}
	}

	/**
	 * Sends a broadcast notifying all clients of the current status.
	 * @param filename (Optional) The filename the playlist was saved as.
	 * @param playlistId (Optional) The ID of the playlist which had an error occur (useful if it's already been 
	 * loaded and is not just the name of the proposed file).
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent nsi = new Intent();
    	nsi.setAction(BROADCAST_ERROR);
    	nsi.addCategory(Intent.CATEGORY_DEFAULT);		 
    	nsi.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null)
    		nsi.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		nsi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	this.broadcastManager.sendBroadcast(nsi);
	}

	/**
	 * @return The currently loaded or expanded playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static and shared across service instances; null until a load or expand succeeds.
		return currentPlaylist;
	}

	/**
	 * @return True if the service is in the process of expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the service is created, to initialise the broadcast service.
	 */
	@Override public void onCreate()
    {
    	super.onCreate();
    	// onCreate runs before any intent is handled, so the manager is set before onHandleIntent
    	// uses it.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * If we're loading or expanding we'll want to cancel the process.
	 */
	@Override public void onDestroy()
	{
		// Cancellation is only flagged here; the worker thread checks the flags after each step.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * Performs all the processing requested by the Intent.
	 */
	@Override protected void onHandleIntent(Intent intent) 
    {
		// A null intent is ignored and leaves the stored status unchanged.
		if (intent == null) 
			return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) 
        {
        	this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms is 24 hours; intents from createLoadIntent always carry 0
            // instead.
            final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);            
            if (filename == null || "".equals(filename))
            {
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            	this.broadcastError(filename, null);
            }
            else
            {
            	Playlist loaded = this.loadPlaylist(filename, maxAgeSecs);
            	// Any cancel flag set by onStartCommand wins, even when a playlist was loaded.
            	if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            	{
            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            		this.broadcastError(filename, null);
            	}
            	else if (loaded != null)
            	{
	            	if (loaded != null)
	            	{
		            	// Success. Broadcast the loaded playlist.
			            Intent nsi = new Intent();
			        	nsi.setAction(BROADCAST_PLAYLIST_LOADED);
			        	nsi.addCategory(Intent.CATEGORY_DEFAULT);		 
			        	// The shared playlist is replaced only on a successful load that was not
			        	// cancelled.
			        	Radio83198_PlaylistManager.currentPlaylist = loaded;
			        	nsi.putExtra(EXTRA_FILENAME, filename);
			        	nsi.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			    		this.broadcastManager.sendBroadcast(nsi);
	            	}
            	}
            	else
	            {
	            	Intent nsi = new Intent();
		        	nsi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        	nsi.addCategory(Intent.CATEGORY_DEFAULT);
		    		nsi.putExtra(EXTRA_STATUS, this.status.name());
		        	nsi.putExtra(EXTRA_FILENAME, filename);
		    		this.broadcastManager.sendBroadcast(nsi);	            		
	            }
            }
        } 
        else if (ACTION_EXPAND.equals(action)) 
        {
        	this.setStatus(PlaylistStatus.EXPANDING);
        	Playlist existingPlaylist = currentPlaylist;
        	if (existingPlaylist == null)
        	{
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	this.broadcastError(null, null);
        	}
        	else
        	{
        		String existingPlaylistId = existingPlaylist.id;
	            boolean saveAfterExpanded = false;
	            // Each ID must name a string-array resource; getStringArray throws
	            // Resources.NotFoundException for an ID that is not found, such as the default 0.
	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename is not equal to "", so the save flag is still read, and
	            // savePlaylist then reports ERROR_SAVING for it.
	            if (!"".equals(filename))
	            	saveAfterExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            Playlist newPlaylist = null;
	    	    if (this.cancelled)
	    	    {
	        	    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    this.broadcastError(null, existingPlaylist.id);
	        	    return;
	    	    }
	    	    else if (existingPlaylist == null)
	        	    { }
	    	    else
	    	    {
	    	    	Resources res = this.getResources();
	    	    	if (res != null)
	    	    	{
	    	    		this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
	    	    		if (this.expander != null)
	    	    		{
	    	    			String[] files = res.getStringArray(filesResId);
	    	    			String[] titles = res.getStringArray(titlesResId);
	    	    			String[] descriptions = res.getStringArray(descriptionsResId);
	    	    			String[] tracktypes = res.getStringArray(trackTypesResId);
	    	    			// The expander is built from the id and title only, so the remaining
	    	    			// metadata is copied to keep it on the expanded playlist.
	    	    			expander.author = existingPlaylist.author;
	    	    			expander.category = existingPlaylist.category;
	    	    			expander.description = existingPlaylist.description;
	    	    			expander.imageUrl = existingPlaylist.imageUrl;
		    	    		Playlist.PlaylistExpander localExpander = expander.expand(files, titles, descriptions, tracktypes);
		    	    		newPlaylist = localExpander.build();
	    	    		}
	    	    	}
	    	    }
	    	    
            	// Checked after build because cancel() can arrive on the main thread while tracks
            	// are being added.
            	if (expander != null && expander.isCancelled())
            	{
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	this.broadcastError(null, existingPlaylistId);
                }
	    	    else if (newPlaylist != null) 
	    	    {
	    	    	this.setStatus(PlaylistStatus.EXPANDED);
	    	    	AudioService.onPlaylistExpanded(newPlaylist);
	    	    	if (newPlaylist != null)
	    	    	{
		            	// Success. Broadcast the new playlist.
		    	        Intent nsi = new Intent();
		    	    	nsi.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	    	nsi.addCategory(Intent.CATEGORY_DEFAULT);		 
		    	    	Radio83198_PlaylistManager.currentPlaylist = newPlaylist;
		    	    	nsi.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    			this.broadcastManager.sendBroadcast(nsi);
	    	    	}
	    	        // The save runs after the EXPANDED broadcast, so the status then moves on to
	    	        // SAVING and then SAVED or ERROR_SAVING.
	    	        if (saveAfterExpanded)
	    	        	this.savePlaylist(newPlaylist, filename);
	    	   }
	    	   else
	    	   {
	        	    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    this.broadcastError(null, existingPlaylistId);
	    	   }
        	}
        } 
        else if (ACTION_SAVE.equals(action)) 
        {
        	this.setStatus(PlaylistStatus.SAVING);
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } 
        else if (ACTION_CANCEL.equals(action)) 
        {
        	// Cancelling is done in onStartCommand()
        }
    }

	/** 
	* We get a call to this method when the cancel intent arrives. This implementation ensures
	* the appropriate cancel action (loader or expander) is aborted. */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) 
		    {
		    	// Cancelling is handled here because onStartCommand runs on the main thread, while
		    	// onHandleIntent handles one intent at a time, so a queued cancel would arrive
		    	// only after the work it should stop. The flag is volatile because the worker
		    	// thread reads it.
		    	this.cancelled = true;
		    	if (this.loader != null)
		    		this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	if (this.expander != null)
		    		this.expander.cancel();
		    	this.stopSelf();
		    }
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
