/*
 * Keeps one static currentPlaylist as the hand-off between requests: a successful load or
 * expansion replaces it before broadcasting, and expand and save work on whatever it holds. Every
 * request first writes a starting status such as LOADING, EXPANDING or SAVING and ends on a result
 * status, which error broadcasts copy into their status extra. Cancellation comes in through
 * onStartCommand on the main thread and sets volatile state, which the worker thread checks after
 * loading and before and after expanding. AudioService is told about each loaded or expanded
 * playlist.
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
 * The playlist manager of Shoutcastradio_1621964050_e4bc468791, written like the other stations'
 * managers. It runs load, expand and save requests one at a time on the IntentService worker thread
 * and reports results through local broadcasts. The status is also committed to SharedPreferences, so the
 * static queries can read it from any context.
 */
public class Shoutcastradio_1621964050_e4bc468791_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, and the prefs file name is derived
	 * from it, so changing it also moves the stored status to a new prefs file.
	 */
	private static final String ACTION_PREFIX
		= "com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras use their own prefix without the Shoutcastradio_1621964050_e4bc468791 segment that
	 * ACTION_PREFIX carries.
	 */
	private static final String EXTRA_PREFIX
		= "com.mivorio.dev278432.app416902.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * The prefs file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Single key under which putStatus stores the PlaylistStatus name and getStatus reads it back.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Shared by all service instances. Successful loads and expansions set it before they
	 * broadcast.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these,
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile for the same cross-thread reason; once true, every later load in this instance
	 * reports CANCELLED_LOADING and every later expansion CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate and used by every broadcast method, so those methods rely on onCreate having
	 * run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1621964050_e4bc468791_PlaylistManager()
	{
		super("Shoutcastradio_1621964050_e4bc468791_PlaylistManager");
	}

	/**
	 * Builds an explicit ACTION_LOAD intent aimed at this service; the caller still has to pass it
	 * to startService.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1621964050_e4bc468791_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent sent without
		// this extra gets the 24 hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the built playlist only when the load finished without a cancel or failure and
	 * passed the age check. Every other outcome returns null and leaves the reason in status,
	 * except a cancelled load, which sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the field rather than a local, so onStartCommand and onDestroy can cancel this
		// load while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				/*
				 * Go get the playlist
				 */
				long now = System.currentTimeMillis();
				// The time is taken before loading, so age is measured from when the request
				// started.
				loader.load(this, filename);

				/*
				 * If the playlist has been cancelled or there was some other
				 * problem, then the 'playlist' will be null
				 */
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					/*
					 * Make sure the playlist isn't too old
					 */
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000 and
					// the playlist is STALE. A timestamp in the future gives a negative age and is
					// STALE too. In both cases the playlist stays null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						/*
						 * Build the playlist from what has been loaded
						 */
						playlist = loader.getPlaylist(this);
						// FRESH is committed before AudioService hears about the playlist and
						// before onHandleIntent broadcasts PLAYLIST_LOADED.
						setStatus(PlaylistStatus.FRESH);

						/*
						 * Tell the AudioService about the playlist that has
						 * been loaded
						 */
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
				{
					// Reached only when the loader failed without being cancelled; a cancelled
					// load falls through with status still LOADING and is reported by
					// onHandleIntent.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// The null result makes the caller broadcast PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// FileNotFoundException has to stay the earlier catch, being an IOException
				// subclass; every other I/O failure ends here as ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status has ever been written. The stored string must be a
	 * PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// contains is checked first, so a missing key gives UNKNOWN without a read, and the
		// getString default is never used.
		if (mPrefs != null && mPrefs.contains(STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(mPrefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Exposes ACTION_PREFIX with its trailing dot, which is the prefs file name plus that dot.
	 */
	public static String getKeyPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE will use; the next
	 * successful load or expansion overwrites it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. The error
	 * broadcast then carries the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null
			|| filename == null
			|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is written before the write starts, so onDestroy sees it and leaves this
			// loader running.
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field and replaces any loader left from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// SAVED is committed before the broadcast, so a receiver that calls getStatus sees
				// SAVED.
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

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the status extra of this instance's broadcasts; the preference is what
		// other contexts read.
		this.status = status;
		putStatus(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must include that
		// category to match.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the enum name, which is the form getStatus turns back with valueOf.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (mPrefs != null)
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlistId just leaves that extra out, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so setStatus must be called before each broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,	playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the static playlist, which stays null until a load or expansion succeeds or
	 * setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the committed preference, not the instance field, so it works from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too.
	 */
	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while onHandleIntent may still be working on the worker thread.
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * Cancel load operations (but not save operations) if the service is
		 * destroyed
		 */
		if (status != PlaylistStatus.SAVING)
		{
			// Only a loader that is still pending or running is switched to CANCELLED; a finished
			// one keeps its state.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		/* Cancel expansions if the service is destroyed */
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Unlike the loader, the expander is cancelled whatever the status is.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is skipped without touching the status.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

				/* Make sure the required parameter is valid */
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
					// left LOADING after a cancel; the checks below only choose the broadcast.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					/*
					 * Report an error if the loading task has been cancelled.
					 */
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						// Any of three signals counts here: the cancelled flag, this loader's
						// state, or an expander left cancelled by an earlier expansion in this
						// instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is set before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
							// Receivers get both the filename that was requested and the id of the
							// playlist built from it.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						/*
						 * Failed, so broadcast a message, add an extra
						 * description about the error condition
						 */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist left by an earlier load, expansion or
				// setCurrentPlaylist; with none, it ends as ERROR_EXPANDING and a broadcast
				// without extras.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String oldPlaylistId = playlist.id;
					/* The playlist as it was before expanding */
					final Playlist sourcePlaylist = playlist;
					// Each missing resource id extra defaults to 0. The getStringArray calls below
					// need all four to be real array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// This only checks for the empty string. A null filename still passes and is
					// then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked only before the expander exists; a cancel that arrives later is
					// caught through expander.isCancelled below.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Errors report the id the playlist had before expanding.
						broadcastError(null, oldPlaylistId);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander replaces the field on each request, so onStartCommand
							// and onDestroy cancel the expansion that is running now.
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
							if (expander != null)
							{
								/* Get the resources for the expansion */
								String[] files = resources.getStringArray(filesResId);
								String[] titleFormats = resources.getStringArray(titlesResId);
								String[] descriptionFormats = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander only gets the id and title in its constructor, so
								// the other metadata is copied across here.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.category = playlist.category;

								// From here playlist refers to the expanded result, and
								// currentPlaylist still holds the source until the broadcast step
								// below.
								playlist = expander.expand(files, titleFormats,
									descriptionFormats, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// A cancelled expander reports a cancellation even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, the same one that
						// currentPlaylist becomes.
						AudioService.onPlaylistExpanded(playlist);

						/* Broadcast that the playlist has been expanded */
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService has been told and EXPANDED
							// committed, but before the broadcast goes out.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs after EXPANDED is set. savePlaylist then moves the status to
							// SAVING and on to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Reached when getResources returned null or the expansion built no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist reports ERROR_SAVING if there is no current playlist.
				setStatus(PlaylistStatus.SAVING);
				// With valid arguments, savePlaylist writes SAVING again before the write;
				// otherwise the status goes straight from SAVING to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancel takes effect in onStartCommand. Here the intent just passes through
				// the queue.
				;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Only set here and never cleared. Load and expand check it.
				cancelled = true;

				/* Cancel loading any playlist */
				if (loader != null)
				{
					// A loader left over from an earlier finished load or save is marked CANCELLED
					// as well.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				/* Cancel expanding any current playlist */
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf lets the service be destroyed, and onDestroy then repeats the
				// cancellation for whatever is still pending or running.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

} //end of class Shoutcastradio_1621964050_e4bc468791_PlaylistManager
