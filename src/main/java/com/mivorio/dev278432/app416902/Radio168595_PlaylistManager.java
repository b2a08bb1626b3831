/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, reporting each outcome through local broadcasts. onHandleIntent
 * dispatches by action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND
 * rebuilds the static currentPlaylist from four string-array resources through a PlaylistExpander,
 * and SAVE writes currentPlaylist out. Every status change is recorded both in a volatile field
 * and in private SharedPreferences, so readStatus and the isLoading-style helpers can query
 * progress from elsewhere. CANCEL is handled on the main thread in onStartCommand, which flags the
 * running loader and expander and stops the service.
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

public class Radio168595_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast from this service goes through it, so receivers must
     * register with LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared in this class, so once set every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance; written by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent i = new Intent(LOAD_FILE_ACTION, null, context, Radio168595_PlaylistManager.class);
		i.putExtra(LOAD_FILE_EXTRA_FILENAME, playlistFileName);
		// A max age of 0 makes loadPlaylist skip the freshness check, so a file of any age loads;
		// leaving this extra out would apply DEFAULT_MAX_PLAYLIST_AGE_MILLISECS instead.
		i.putExtra(LOAD_FILE_EXTRA_MAX_AGE, 0L);
		return i;
	}
	
	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when none was stored yet; it
	 * reads the given context's preferences, so it needs no running service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences p = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		if (p != null && p.contains(sharedPrefsStatusName))
			result = PlaylistStatus.valueOf(p.getString(sharedPrefsStatusName, PlaylistStatus.UNKNOWN.name()));
    	
    	return result;
    }
    
    public static String getActionPrefix()
    {
    	return actionPrefix;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    private static final String idTag = "com.mivorio.dev278432.app416902.Radio168595.PlaylistManager";
	
    private static final String actionPrefix = idTag + ".";
    // Public actions our service implements
    public static final String LOAD_FILE_ACTION = actionPrefix + "action.LOAD";
    public static final String EXPAND_PLAYLIST_ACTION = actionPrefix + "action.EXPAND";
    public static final String SAVE_PLAYLIST_ACTION = actionPrefix + "action.SAVE";
    public static final String CANCEL_ACTION = actionPrefix + "action.CANCEL";

    // Public broadcasts that the service will send using LocalBroadcastManager
    public static final String ERROR_BROADCAST = actionPrefix + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    // Private extras used by the service internally
    private static final String LOAD_FILE_EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    private static final String LOAD_FILE_EXTRA_MAX_AGE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Public extras that the service sends along with broadcasts
    public static final String PLAYLIST_LOADED_EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_LOADED_EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";

	public static final String ERROR_EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	public static final String ERROR_EXTRA_FAILED_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	public static final String ERROR_EXTRA_FAILED_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
    
    // Extras of the action that expands a playlist
    public static final String EXPAND_PLAYLIST_EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXPAND_PLAYLIST_EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXPAND_PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXPAND_PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXPAND_PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    public static final String EXPAND_PLAYLIST_EXTRA_SAVE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String PLAYLIST_SAVED_EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, computed in int range before widening to long; it
     * applies only when a LOAD intent lacks the max-age extra.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;		// 1 Day
    
    private static final String sharedPreferencesName = idTag;
	private static final String sharedPrefsStatusName = "STATUS";
    
    public Radio168595_PlaylistManager()
    {
        super("Radio168595_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, before the worker reaches it, so
        // CANCEL can reach work that onHandleIntent is already doing; the worker only polls these
        // flags.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;

                // The loader is flagged through its state field and the expander through cancel();
                // loadPlaylist and onHandleIntent read these back through isCancelled().
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Kill this service
                this.stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy()
	{
		// An active save is left alone when the service is destroyed, while a pending or running
		// load and any pending or running expansion are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
	    	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
	    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
			
			if (LOAD_FILE_ACTION.equals(action))
    		{
				// Status goes to LOADING, then to the outcome set in loadPlaylist (FRESH, STALE,
				// NOT_FOUND or ERROR_LOADING), or to ERROR_LOADING or CANCELLED_LOADING in this
				// branch.
				setStatus(PlaylistStatus.LOADING);
			
    			Playlist playlist = null;
    			final String playlistFileName = intent.getStringExtra(LOAD_FILE_EXTRA_FILENAME);
    			final long maxPlaylistAgeMillisecs = intent.getLongExtra(LOAD_FILE_EXTRA_MAX_AGE, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
    			
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// carries the filename only when it is non-null.
				if (playlistFileName != null && !"".equals(playlistFileName))
					playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillisecs);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
    			
    			// Cancellation is checked after loading from three sources: the CANCEL flag, the
    			// loader, and any expander left from an earlier EXPAND in this instance. Any of
    			// them turns the outcome into CANCELLED_LOADING even when a playlist was loaded
    			// and AudioService was already told of it.
    			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
    			{
		    		if (playlist != null)
					{
						// Broadcast the newly loaded playlist
						if (playlist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_LOADED_BROADCAST);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this path, so a cancelled or
							// failed load leaves the previous playlist in place for EXPAND and
							// SAVE.
							currentPlaylist = playlist;
							intent2.putExtra(PLAYLIST_LOADED_EXTRA_FILENAME, playlistFileName);
							intent2.putExtra(PLAYLIST_LOADED_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else
					{
	    				// The status name set by loadPlaylist, for example STALE or NOT_FOUND, is
	    				// sent so receivers can tell why no playlist came back.
	    				Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(ERROR_EXTRA_STATUS, status.name());
						intent2.putExtra(ERROR_EXTRA_FAILED_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(intent2);
					}
				}
    			else
        		{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(playlistFileName, null);
					return;
        		}    			
    		}
			else if (EXPAND_PLAYLIST_ACTION.equals(action))
    		{
				setStatus(PlaylistStatus.EXPANDING);
			
    			Playlist expandedPlaylist = null;
    			
    			// Reading it once into a local keeps the same playlist for the whole expansion
    			// even if currentPlaylist changes meanwhile; with no playlist, EXPAND fails with
    			// ERROR_EXPANDING and an error broadcast carrying no filename or id.
    			Playlist playlistToExpand = currentPlaylist;
    			if (playlistToExpand == null)
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
					return;
    			}

    			final String currentPlaylistId = playlistToExpand.id;
    			// Each ID must name a string-array resource; getStringArray throws
    			// Resources.NotFoundException for an ID that doesn't exist, such as the default 0.
    			final int filesResId = intent.getIntExtra(EXPAND_PLAYLIST_EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXPAND_PLAYLIST_EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXPAND_PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXPAND_PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filenameToSaveTo = intent.getStringExtra(EXPAND_PLAYLIST_EXTRA_FILENAME);
    			// Saving needs the SAVE extra set and a filename other than the empty string; a
    			// missing filename still passes this test, and savePlaylist then reports
    			// ERROR_SAVING.
    			final boolean saveExpandedPlaylist = !"".equals(filenameToSaveTo) && intent.getBooleanExtra(EXPAND_PLAYLIST_EXTRA_SAVE, false);

    			// A CANCEL that arrived before this point ends the action before any resources are
    			// read.
    			if (cancelled)
    			{
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistToExpand.id);
					return;
    			}
    			else if (playlistToExpand != null)
    			{
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // The expander takes id and title from the source, and the four metadata
                        // fields copied below carry the rest across to the expanded playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                        if (playlistExpander != null)
                        {
                            final String[] playlistFiles = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.author = playlistToExpand.author;

                            expandedPlaylist = playlistExpander.expand(playlistFiles, titles, descriptions, trackTypes).build();
                        }
                    }
    			}

    			// A cancel during expand wins over a built result: nothing is broadcast as
    			// expanded and currentPlaylist stays the unexpanded one.
    			if (playlistExpander != null && playlistExpander.isCancelled())
	    		{
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, currentPlaylistId);
					return;
	    		}
    			
	    		if (expandedPlaylist != null)
				{
	    			setStatus(PlaylistStatus.EXPANDED);
	    			
                    // AudioService hears of the expanded playlist before the broadcast goes out
                    // and before any save starts.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
					// Broadcast the expanded playlist
					if (expandedPlaylist != null)
					{
						Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(PLAYLIST_LOADED_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}

	    			// Saving after expanding moves status from EXPANDED on to SAVING and then
	    			// SAVED or ERROR_SAVING, with its own broadcast.
	    			if (saveExpandedPlaylist)
	    				savePlaylist(expandedPlaylist, filenameToSaveTo);		// This method will broadcast error if playlist was not saved
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
    		}
			else if (SAVE_PLAYLIST_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE saves whatever currentPlaylist is at this moment; savePlaylist reports a
				// null playlist or a missing filename as ERROR_SAVING.
				final String filenameToSaveTo = intent.getStringExtra(LOAD_FILE_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filenameToSaveTo);		// This method will broadcast error if playlist was not saved
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
    	}
    }
	
	/**
	 * Returns null on cancellation, failed open, stale file, missing file or IOException. After a
	 * cancelled open, the status stays LOADING; a failed open sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        
        boolean noErr = (playlistLoader != null);

        if (noErr)
        {
        	try
        	{
        		// The clock is read before load, so the file's age is measured from the start of
        		// loading.
        		long curTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // Return immediately
                    if (!playlistLoader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
					// Example: a timestamp 2 hours before the start gives 7,200,000 ms, within the
					// default 86,400,000, so the file is FRESH. A timestamp later than the start
					// gives a negative age, which counts as STALE. A max age of 0 or less accepts
					// any age.
					long fileAgeMillisecs = curTimeMillisecs - playlistLoader.timestamp;

					noErr = (maxPlaylistAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxPlaylistAgeMillisecs));

					if (noErr)
					{
						loadedPlaylist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here, before the cancellation check and
						// broadcast in onHandleIntent.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
                }
        	}
        	catch (FileNotFoundException e)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
		return loadedPlaylist;
    }
    
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo)
	{
		boolean success = false;
		
		if (playlistToSave != null && filenameToSaveTo != null && !"".equals(filenameToSaveTo))
		{
			// Status is set again because the expand path arrives here with EXPANDED.
			setStatus(PlaylistStatus.SAVING);
		
			// Replacing playlistLoader makes this save the target of a CANCEL; onDestroy leaves it
			// alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, filenameToSaveTo);
				// No errors
				success = true;
				// SAVED is recorded only when save returns without throwing; an IOException leaves
				// success false and falls through to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filenameToSaveTo);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Each failure, including a null playlist or a null or empty filename, ends in
		// ERROR_SAVING and one error broadcast, which carries the filename only when it is
		// non-null.
		if (success == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
		}
	}
    
	/**
	 * Each change updates the volatile field for this instance first, then the preferences read by
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus(sharedPrefsStatusName, newStatus);
	}
    
	private void broadcastError(String failedFilename, String failedPlaylistId)
	{
		// The current status name tells receivers why the request failed; callers pass null for
		// whichever of filename or playlist id doesn't apply, and that extra is then left out.
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_EXTRA_STATUS, status.name());
		if (failedFilename != null)
			intent.putExtra(ERROR_EXTRA_FAILED_FILENAME, failedFilename);
		if (failedPlaylistId != null)
			intent.putExtra(ERROR_EXTRA_FAILED_PLAYLIST_ID, failedPlaylistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filenameToSaveTo)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_SAVED_EXTRA_FILENAME, filenameToSaveTo);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(String name, PlaylistStatus value)
	{
		SharedPreferences p = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			
			if (editor != null)
			{
				editor.putString(name, value.name());
		        // commit() writes synchronously, so the new status is in the preferences before
		        // the next step runs; called from onHandleIntent, this blocks only the worker
		        // thread.
		        editor.commit();
			}
		}
	}

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	
    	// EXPANDING counts as loading as well.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	
    	// EXPANDING also counts as saving; a save after expansion records SAVING itself.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
