/*
 * A background IntentService that loads, expands and saves one shared playlist and reports each
 * outcome through local broadcasts. Work runs on the worker thread in onHandleIntent, which
 * dispatches on the intent action. LOAD reads a file through PlaylistLoader into the static
 * current playlist. EXPAND builds a new playlist from string-array resources plus the current
 * playlist's metadata, and SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so readStatus and the isX helpers can
 * report progress from anywhere. CANCEL is acted on in onStartCommand on the main thread, and
 * EXPAND and SAVE need a playlist set first by LOAD or setCurrentPlaylist.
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

/**
 * An {@link IntentService} that loads, saves and expands {@link Playlist}s
 * on a background thread.
 */
public class Radio83197_PlaylistManager extends IntentService
{
	// Actions
	static final String LOAD = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.action.LOAD";
	static final String EXPAND = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.action.EXPAND";
	static final String SAVE = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.action.SAVE";
	static final String CANCEL = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.action.CANCEL";

	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager.broadcast.ERROR";

	// Extras
	static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns the staleness check in loadPlaylist off; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preferences
	static final String PREFERENCES_NAME = "com.mivorio.dev278432.app416902.Radio83197.PlaylistManager";
	/**
	 * readStatus looks up the literal "STATUS", which matches this key.
	 */
	static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only on a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, in onStartCommand, so later LOAD and EXPAND intents handled by the
	 * same instance are treated as cancelled too.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread for each load or save and read on the main thread to cancel,
	 * hence volatile.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set in onCreate; every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio83197_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Radio83197_PlaylistManager.class.getSimpleName());

	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent startIntent = new Intent(LOAD, null, context, Radio83197_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a saved playlist loads whatever its
		// timestamp.
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	/**
	 * Stores the loader in the field before loading so that a CANCEL in onStartCommand or
	 * onDestroy can reach it. Returns null when the load is cancelled, interrupted, stale or
	 * fails; the reason is in status, except on cancellation, where status stays as the caller
	 * left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					//	 Not cancelled or interrupted
					final long playlistAgeInMillis = now - playlistLoader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms, a timestamp 25 hours old
					// gives an age of 90,000,000, which is too old, so STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (0 < maxAgeInMillis && (playlistAgeInMillis < 0 || playlistAgeInMillis > maxAgeInMillis))
					{
						//	Stale playlist
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before onHandleIntent broadcasts
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for a missing file to report NOT_FOUND rather than ERROR_LOADING.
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

	public static String getPreferencesName()
	{
		return PREFERENCES_NAME + ".";
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value rather than the instance field, so it works from any context
		// and after the service has stopped; it gives the last status committed.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS"))
		{
			// Stored values come from saveStatus via name(), so they round-trip through valueOf.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio83197_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input sets ERROR_SAVING without touching the loader; the error broadcast
		// carries no playlist id.
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a saving loader, and onDestroy leaves it alone while
			// status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (null != playlistLoader)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Keeps the field and the preferences in step; broadcastError reads the field, so callers
		// set status before broadcasting.
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and it also counts as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a handle to the broadcast manager, to use later
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Stops playlist loading and expansion tasks if the service is being
	 * destroyed.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Only stop the loader if it's NOT saving and it's already started
		if (status != PlaylistStatus.SAVING && null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// Marks the loader state directly; loadPlaylist checks isCancelled after load returns
			// and then returns null.
			playlistLoader.state = LoadState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD.equals(action))
			{
				// Persisted before the filename check, so isLoading reports true at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long oneDayAgo = 24 * 60 * 60 * 1000; // one day, in milliseconds
				// Intents from createLoadIntent carry 0, so only intents that omit the extra get
				// the one-day limit.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDayAgo);
				if (null != filename && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Any one of three sources counts as cancellation: the service flag, the
					// loader's state or the expander's state.
					if (!cancelled && (null == playlistLoader || !playlistLoader.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast Intent to indicate success
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only here, on success; a failed
								// load keeps the previous one.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							// Broadcast Intent to indicate unexpected problem
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}

					}
					else
					// Loading playlist was cancelled
					{
						// Cancellation overrides whatever status loadPlaylist had set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist, so a LOAD or setCurrentPlaylist must come first;
				// otherwise the result is ERROR_EXPANDING with no filename or id.
				final Playlist playlist = currentPlaylist;
				if (null != playlist)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int youtubeTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int youtubeDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int youtubeTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && saveAfterExpanding;
					Playlist expandedPlaylist = null;
					// A CANCEL seen before expansion starts returns at once without creating an
					// expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						expandedPlaylist = expandPlaylist(playlist, filesResId, youtubeTitlesResId, youtubeDescriptionsResId, youtubeTrackTypesResId);
					}
					// Cancellation is tested before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (null != playlistExpander && playlistExpander.isCancelled())
					// Expanding was cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast Intent to indicate success
						if (expandedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE writes
							// the expanded version.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// If we should save the expanded playlist...
						if (saveAfterExpanding)
						{
							// The save's SAVING and SAVED statuses overwrite EXPANDED, and
							// BROADCAST_PLAYLIST_SAVED follows the expanded broadcast.
							savePlaylist(expandedPlaylist, filename);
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
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the
				// playlist or filename is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a load or expand still running on the worker.
			if (CANCEL.equals(action))
			{
				cancelled = true;
				if (null != playlistLoader)
				{
					playlistLoader.state = LoadState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation checks.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist expandPlaylist(Playlist playlist, int filesResId, int youtubeTitlesResId, int youtubeDescriptionsResId, int youtubeTrackTypesResId)
	{
		Resources res = getResources();
		if (null == res)
		{
			return null;
		}
		// Stored in the field before expanding so that CANCEL in onStartCommand or onDestroy can
		// reach it.
		playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
		if (null == playlistExpander)
		{
			return null;
		}

		// item source resources
		final String[] files = res.getStringArray(filesResId);
		final String[] youtubeTitles = res.getStringArray(youtubeTitlesResId);
		final String[] youtubeDescriptions = res.getStringArray(youtubeDescriptionsResId);
		final String[] youtubeTrackTypes = res.getStringArray(youtubeTrackTypesResId);

		// Transfer metadata from the source playlist
		playlistExpander.author = playlist.author;
		playlistExpander.imageUrl = playlist.imageUrl;
		playlistExpander.description = playlist.description;
		playlistExpander.category = playlist.category;

		// The new playlist keeps the source's id and title, given to the constructor, plus the
		// metadata copied above.
		return playlistExpander.expand(files, youtubeTitles, youtubeDescriptions, youtubeTrackTypes).build();
	}
}
