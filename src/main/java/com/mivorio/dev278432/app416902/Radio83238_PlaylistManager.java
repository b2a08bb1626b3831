/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. A LOAD reads a file into the static
 * shared playlist. An EXPAND rebuilds that playlist from four string-array resources and can save
 * the result. A SAVE writes the shared playlist to a file. Every step goes through setStatus,
 * which keeps the status in a volatile field and in SharedPreferences, so readStatus and its
 * helpers can report progress to other components. A CANCEL request sets flags on the main thread
 * that the running worker checks.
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

// Loading, expanding and saving playlists run on a background thread
// Implement this background thread as an IntentService
// It allows calling classes to pass an Intent to startService() and receive back broadcasts
public class Radio83238_PlaylistManager extends IntentService 
{

	/**
	 * These short names only end up inside the full broadcast action strings built below; they are
	 * never sent on their own.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "ERROR";
	
	/**
	 * Key in the PREFS_NAME preferences under which writeStatus stores the status name and
	 * readStatus reads it.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private static final String PREFIX = "com.mivorio.dev278432.app416902.Radio83238.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83238.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app416902.PlaylistManager.";
	/**
	 * Actions and broadcasts share this prefix, but the extras use EXTRA_PREFIX, so receivers must
	 * use the constants rather than build the keys themselves.
	 */
	public static String getActionPrefix() { return PREFIX; }
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = PREFIX + "broadcast." + BROADCAST_PLAYLIST_LOADED;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast." + BROADCAST_PLAYLIST_NOT_LOADED;
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast." + BROADCAST_PLAYLIST_EXPANDED;
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = PREFIX + "broadcast." + BROADCAST_PLAYLIST_SAVED;
	public static final String BROADCAST_PLAYLIST_ERROR_ACTION = PREFIX + "broadcast." + BROADCAST_PLAYLIST_ERROR;
	
	/**
	 * These keys are used both on incoming request intents and on the outgoing result broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the last status; onDestroy reads it and the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND set it, and EXPAND and SAVE
	 * read it as their input.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio83238_PlaylistManager() {
		super("Radio83238_PlaylistManager");
	}

	// Build but don't call start
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83238_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, unlike a missing extra, which
		// onHandleIntent treats as one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Load the playlist from a file
	// If maxAge is > 0 don't load a file older than this
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// Kept in a field rather than a local so a CANCEL arriving on the main thread can mark
		// this loader cancelled mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The age is measured from when this request began, not from when reading
				// finished.
				long started = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// A failed open sets ERROR_LOADING and returns null. A cancelled one returns null
				// and onHandleIntent reports it as CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Report a file that is too old
					long age = started - playlistLoader.timestamp;
					// For example, started=100000, timestamp=40000 and maxAge=50000 give age
					// 60000, so the status is STALE and null is returned; a timestamp later than
					// started also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{	
						// Now load the file
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!playlistLoader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Null is returned here, so onHandleIntent sends a not-loaded broadcast carrying
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Reads the same private preferences file that writeStatus commits to, so any component
		// can check progress without binding to the service.
		SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS))
		{
			ret = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		
		return ret;
	}
	
	/**
	 * True while a load or expand request is running, as last written by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean toBeSaved = true;
		// A null playlist, or a null or empty filename, skips writing and goes straight to
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			toBeSaved = false;
		}
		if (toBeSaved)
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// The saved broadcast is sent only after the SAVED status is committed.
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					toBeSaved = false;
				}
			}
		}
		
		// This covers both rejected input and an IOException thrown while writing.
		if (!toBeSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
		// them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	// Cancel any pending load or expansion, but let a save finish
	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file is not left half written.
		boolean canKillLoader = (status != PlaylistStatus.SAVING);
		
		if (canKillLoader && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// This will be called on a worker thread
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only EXPAND sets this; it requests a save after a successful expansion.
		boolean toBeSaved = false;
		Playlist playlist = null;
		Playlist inputPlaylist = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Loading is happening!
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, files older than 86400000 ms are treated as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation can come from the service flag, the loader's state or the expander,
				// and it wins over any playlist that was returned.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Status was set while loading
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// Status was set while loading
					broadcastPlaylistNotLoaded(filename);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist left by an earlier LOAD, EXPAND or setLoadedPlaylist
				// call.
				inputPlaylist = loadedPlaylist;
				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here so error broadcasts can name the input playlist even
				// when expansion fails.
				final String loadedPlaylistId = inputPlaylist.id;
				// All four array ids must be supplied; a missing extra reads as 0, which is not a
				// valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, so the later save reports ERROR_SAVING
				// after the expanded broadcast.
				toBeSaved = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				}
				else
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander starts from the input's id and title, and the metadata
						// copied below carries the rest of the input into the new playlist.
						playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (playlistExpander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.author = inputPlaylist.author;
							playlistExpander.description = inputPlaylist.description;
							playlistExpander.category = inputPlaylist.category;
							playlistExpander.imageUrl = inputPlaylist.imageUrl;
							playlist = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel from the main thread during expand() is reported as cancelled even if a
				// playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
									
					broadcastPlaylistExpanded(playlist);
					
					// The save runs after the expanded broadcast and sends its own SAVED or error
					// broadcast.
					if (toBeSaved)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saving is happening!
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This uses the shared static playlist, not anything carried in the intent.
				savePlaylist(loadedPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
				return;
			}
		}
		
		// Problem with intent
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the request arrives, while the worker may still
		// be busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel any work in progress and stop the service
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// The service stops once its queue is handled, and onDestroy then cancels anything
			// still pending.
			stopSelf();
		}
		// The super call queues the intent, so a CANCEL also reaches onHandleIntent, which returns
		// without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is updated before the preferences, and every broadcast sent after this call
		// carries the new status.
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastError(String filename, String loadedPlaylistId)
	{
		final Intent intent = new Intent();
		{
			intent.setAction(BROADCAST_PLAYLIST_ERROR_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This carries whatever status the caller set just before, such as CANCELLED_LOADING
			// or ERROR_SAVING.
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
			{
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (loadedPlaylistId != null)
			{
				intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
			}
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			final Intent resultIntent = new Intent();
			{
				resultIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is set before sending, so receivers calling
				// getLoadedPlaylist see the new playlist.
				loadedPlaylist = playlist;
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			}
			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent resultIntent = new Intent();
			{
				resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
				// The expanded playlist replaces the input as the shared playlist, so a later SAVE
				// writes the expanded version.
				loadedPlaylist = playlist;
				
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			}
			broadcastManager.sendBroadcast(resultIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent resultIntent = new Intent();
		{
			resultIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		broadcastManager.sendBroadcast(resultIntent);		
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent resultIntent = new Intent();
		{
			resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION); 
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra.
			resultIntent.putExtra(EXTRA_STATUS, status.name());
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		broadcastManager.sendBroadcast(resultIntent);					
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null)
			{
				edit.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call right after setStatus
				// returns sees the new value.
				edit.commit();
			}
		}	
	}
}
