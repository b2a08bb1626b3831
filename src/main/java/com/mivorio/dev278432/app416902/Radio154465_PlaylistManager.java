/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step writes a status to
 * SharedPreferences, so other components can query progress through the static getters without a
 * service instance. A load reads a file, checks its age and notifies AudioService. An expand uses
 * currentPlaylist's metadata and four string-array resources to build a full playlist and can then
 * save it. Cancel requests come in through onStartCommand and set volatile flags and states that
 * the worker checks after loading and expanding.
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

public class Radio154465_PlaylistManager extends IntentService
{	
	/**
	 * Action and broadcast names start with this prefix, and getActionPrefix exposes it. Extra
	 * keys use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.";
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev278432.app416902.PlaylistManager.";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_SHARED_PREFS_NAME =
		"com.mivorio.dev278432.app416902.Radio154465.PlaylistManager";
    private static final String STATUS_SHARED_PREFS_KEY =
    	"STATUS";
    /**
     * One day, 1000*60*60*24 = 86,400,000 ms. It applies only when a load intent has no max-age
     * extra; createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
    	1000 * 60 * 60 * 24;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so all instances share it and getCurrentPlaylist can read it without a service. It
     * is the input to expand and is replaced by load and expand results.
     */
    private static Playlist currentPlaylist;

	public Radio154465_PlaylistManager()
	{
		super("Radio154465_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
	 * intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null,
			ctx, Radio154465_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	/**
	 * Updates the field used in broadcast extras and the stored value read by getStatus, in that
	 * order.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS_SHARED_PREFS_KEY, status);
	}

	/**
	 * Returns a playlist only in the FRESH case. STALE, NOT_FOUND, ERROR_LOADING and a cancelled
	 * load all return null, and the caller tells them apart by status.
	 */
	private Playlist loadPlaylist(String srcFilename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long t1 = System.currentTimeMillis();
				loader.load(this, srcFilename);
				// A cancelled load returns null and sets no status here.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a max age of 86,400,000 and a file timestamp two hours before
					// t1, desiredAge is 7,200,000 and the playlist is FRESH. A timestamp after t1
					// gives a negative age, which is STALE unless the max age is 0 or less.
					long desiredAge = t1 - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillisecs <= 0) ||
						((desiredAge >= 0) && (desiredAge <= maxAgeMillisecs)))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the save and takes the
	 * ERROR_SAVING path, and the error broadcast is sent in that case too.
	 */
	private void savePlaylist(Playlist playlist, String targetFilename)
	{
    	if ((playlist != null) && (targetFilename != null) &&
    		!"".equals(targetFilename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces any earlier loader with one that wraps the playlist. Because status is
    		// SAVING, onDestroy leaves this loader running.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null)
    		{
    			try
    			{
    				loader.save(this, targetFilename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(targetFilename);
    				// Returning here keeps a successful save away from the error status below.
    				return;
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(targetFilename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so each caller sets the error status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs =
			getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
        	STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_SHARED_PREFS_KEY))
        {
        	status = PlaylistStatus.valueOf(prefs.getString(
        		STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// A pending or running load is marked cancelled, but a save in progress is left alone so
    	// the playlist file can be finished.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) &&
    		(loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	// The load path checks this flag after loadPlaylist returns, and the expand path
            	// checks it before any resources are read.
            	cancelled = true;
            	if (loader != null)
            	{
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null)
            	{
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so an empty filename moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename,
						maxAgeMillisecs);
					// Cancellation wins even when a playlist was returned, and it is then neither
					// stored nor broadcast as loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						Intent i = new Intent();
						i.setAction(BROADCAST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = currentPlaylist;
				if (unexpanded != null)
				{
					String playlistId = unexpanded.id;
					Playlist playlist = null;
					// Each resource id defaults to 0 when its extra is absent, and all four arrays
					// are passed together to the expander.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so savePlaylist then reports ERROR_SAVING
					// with the SAVE_AFTER_EXPANDING flag set.
					boolean savePlaylist = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					}
					else if (unexpanded != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new expander takes the id and title, and the fields below copy
							// the rest of the metadata, so the expanded playlist keeps the
							// identity of the unexpanded one.
							expander = new Playlist.PlaylistExpander(unexpanded.id,
								unexpanded.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(
									filesResId);
								final String[] titles = resources.getStringArray(
									titlesResId);
								final String[] descriptions = resources.getStringArray(
									descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
									trackTypesResId);
								expander.description = unexpanded.description;
								expander.category = unexpanded.category;
								expander.author = unexpanded.author;
								expander.imageUrl = unexpanded.imageUrl;
								playlist = expander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrives during expansion throws
					// away the result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one before the
							// broadcast, so a later save or expand works on it.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (savePlaylist)
						{
							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Expanding needs a playlist that was loaded earlier. Without one, the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again; setting it here first makes the status show
				// SAVING as soon as the request is handled.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
}
