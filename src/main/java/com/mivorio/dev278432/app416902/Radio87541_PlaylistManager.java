/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action. Loading reads a file through PlaylistLoader and checks its age. Expanding builds a new
 * Playlist from four string-array resources plus the metadata of the static currentPlaylist, and
 * saving writes currentPlaylist through PlaylistLoader. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers, while a CANCEL intent marks the running job cancelled from
 * onStartCommand.
 */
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

public class Radio87541_PlaylistManager extends IntentService
{

	public Radio87541_PlaylistManager()
	{
		super("Radio87541_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance of the service: the loaded and expanded broadcasts and
	 * setCurrentPlaylist write it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; nothing resets it
	 * to false, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the job in progress so that onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running loader is cancelled by writing its state directly, except while
		// saving, so a save can finish writing its file; the expander has no such exception.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			// Don't cancel saving playlist
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only if the file loads and its timestamp is within maxAge; otherwise
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING. Example: maxAge 86400000 and a
	 * file saved two hours earlier gives age 7200000, so it is FRESH. A maxAge of zero or less
	 * skips the check, and a timestamp later than now (negative age) counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// On cancellation the status is left unchanged so onHandleIntent can report
					// CANCELLED_LOADING.
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.timestamp;
				if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, null or empty filename, or an IOException all end at ERROR_SAVING with an
	 * error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save and, since status is SAVING,
			// leave it running.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after the load because a CANCEL can arrive on the main thread mid-load; any
			// of the three flags wins, even over a playlist that loaded successfully.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				// A null result covers stale, missing and unreadable files alike; the status name
				// in the broadcast tells them apart.
				if (playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					broadcastPlaylistNotLoaded(filename);
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a change to the static field during expansion does not affect this
			// request.
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expansion because both error broadcasts below report this id.
			String loadedPlaylistId = loadedPlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both a filename that is not empty and the flag; a null filename passes
			// this test and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			Playlist playlist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expanded playlist keeps the id, title and metadata of the loaded one.
					expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (expander != null)
					{
						String[] filesArray = res.getStringArray(filesResId);
						String[] titlesArray = res.getStringArray(titlesResId);
						String[] descriptionsArray = res.getStringArray(descriptionsResId);
						String[] trackTypesArray = res.getStringArray(trackTypesResId);
						expander.description = loadedPlaylist.description;
						expander.category = loadedPlaylist.category;
						expander.author = loadedPlaylist.author;
						expander.imageUrl = loadedPlaylist.imageUrl;
						playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			// Cancellation is checked first so a CANCEL during expansion wins over a built
			// playlist.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then the broadcast replaces currentPlaylist, and
				// only then is the new playlist optionally saved.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (save) savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, which is how
	 * CANCEL reaches a job already running on the worker thread. The CANCEL intent is still queued
	 * through super, and onHandleIntent ignores it because no branch matches its action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoadState.CANCELLED;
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

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Shared prefix for both request actions and broadcast actions.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.";
	}

	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// one day
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

	static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev278432.app416902.Radio87541.PlaylistManager";

	static final String PREF_STATUS = "STATUS";

	/**
	 * These helpers read the persisted status, so any component holding a context can poll it
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Updates memory first, then the preference, so broadcasts sent afterwards carry the same
	 * status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Always carries the status name; load errors pass a filename and expand errors a playlist id,
	 * and each extra is added only when it is not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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

	/**
	 * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the new
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * As with loading, the expanded playlist becomes current before the broadcast goes out.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Passing 0 disables the age check in loadPlaylist, unlike the one-day default used when the
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio87541_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * commit writes synchronously, so a getStatus call made right after setStatus returns sees the
	 * new value; this blocks the calling thread, which is the worker thread for every call made
	 * from onHandleIntent.
	 */
	private void putStatusPref(String name, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(name, status.name());
				ed.commit();
			}
		}
	}

}
