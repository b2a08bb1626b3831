/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the file name, playlist id or status
 * name. Every status change goes through setStatus, which mirrors it into shared preferences so
 * the static readStatus helpers can answer from any context. A successful load or expansion
 * becomes the static current playlist, and later expand and save requests read it, so expand and
 * save have nothing to work on until a load has succeeded. Cancel requests are handled on the main
 * thread in onStartCommand and flag the loader or expander while the worker is still busy.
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

/**
  * An {@link IntentService} subclass for loading, expanding and saving playlists.
  */
public class Radio83192_PlaylistManager extends IntentService {
	
	/*
	 * Statics
	 */
	private static final String ACTION_LOAD            =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND          =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE            =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL          =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_LOADED       =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED   =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED     =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED        =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR        =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME         =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE          =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES            =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES           =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS     =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES      =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS           =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID      =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND=
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Zero turns off the age check, because loadPlaylist applies it only when maxAge > 0;
	 * createLoadIntent always sends this value.
	 */
	private static final long   DEF_MAX_AGE_MILLISECS  = 0;
	private static final String PREFS_NAME             =
			"com.mivorio.dev278432.app416902.Radio83192.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum's name and readStatus reads it back.
	 */
	private static final String PREF_STATUS            = "STATUS";
	
	/*
	 * Member variables
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered in this app's
	 * process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel; savePlaylist also puts its own loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so it applies to every later load
	 * and expand handled by the same service instance.
	 */
	private volatile boolean cancelled;
	
	/*
	 * Statics
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an IntentService.
	 */
	public Radio83192_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Radio83192_PlaylistManager");
	}

	/*
	 * onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Runs both when the queue drains and after a cancel request calls stopSelf, so work may
		// still be in progress at this point.
		if (status != PlaylistStatus.SAVING) {
			// Don't cancel the playlist while it is being saved
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, since only the loader is used for
		// saving.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * onStartCommand()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the request it is meant to stop.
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
	            stopSelf();
	        }
	    }
		// Cancel intents are still handed on and queued; onHandleIntent has no branch for them and
		// does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * onHandleIntent()
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one intent at a time, so load, expand and save never
		// overlap within this service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING and an error broadcast
				// carrying the name as given.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins over a result: even a playlist that was read successfully is
				// dropped and never made current.
				if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					// The broadcast carries the status that loadPlaylist left behind: NOT_FOUND,
					// ERROR_LOADING or STALE.
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds on the current playlist, so it needs an earlier successful load
				// or expansion in this process.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each extra is a string-array resource id resolved through getResources; a
				// missing extra defaults to 0.
				final int filesId = intent.getIntExtra(EXTRA_FILES, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
				final int audioTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only when the caller sets the flag and the name is not
				// empty; a null name passes this test and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
													&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND,
																				false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (playlist != null) ? playlist.id : null);
					return;
				} else if (playlist != null) {
					final Resources r = getResources();
					if (r != null) {
						// The expander takes id and title from the current playlist, and the next
						// lines copy the remaining descriptive fields, so the expanded playlist
						// keeps the same id.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesId);
							final String[] titles = r.getStringArray(titlesId);
							final String[] descriptions = r.getStringArray(descriptionsId);
							final String[] types = r.getStringArray(audioTypesId);
							expander.description = playlist.description;
							expander.imageUrl    = playlist.imageUrl;
							expander.author      = playlist.author;
							expander.category        = playlist.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancel that arrives while expand runs is checked only after it returns, and
				// the built playlist is then discarded.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// AudioService gets the expanded playlist, and broadcastExpanded makes it
					// current before any save, so when a save follows the final status is SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist, playlistId);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and checks for a missing playlist or file name
				// itself.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/*
	 * Create an intent that loads a playlist from a file
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// The action picks the branch in onHandleIntent, and the explicit class sends the intent
		// to this service.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
										Radio83192_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, DEF_MAX_AGE_MILLISECS);
		return intent;
	}
	
	/*
	 * Load a playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Returns a playlist only if the read completes, is not cancelled and passes the age
		// check; every other path returns null and, except cancellation, records the reason in the
		// status.
		Playlist playlist = null;
		PlaylistStatus loadingError = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file is reported as NOT_FOUND and other I/O failures as ERROR_LOADING.
			try {
				// The clock is read before loading, so time spent reading does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves the status as it is. The caller decides
				// what to report. A failed read also sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: maxAge 86400000 (one day) and a timestamp two days old give elapsed
				// 172800000, so the result is STALE; a timestamp later than now makes elapsed
				// negative and is also STALE.
				final long elapsed = now - loader.timestamp;
				if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService hears of the playlist here even if onHandleIntent later drops it as
				// cancelled; it becomes current only in broadcastLoaded.
				playlist =loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				loadingError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadingError = PlaylistStatus.ERROR_LOADING;
			}
			if (loadingError != null) {
				setStatus(loadingError);
			}
		}
		return playlist;
	}
	
	/*
	 * Save the playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// No save is attempted without a playlist and a non-empty name; the error broadcast then
		// reports ERROR_SAVING.
		if (playlist == null
			|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist for writing and replaces the field, so a later cancel
		// or onDestroy sees this loader rather than the one used for reading.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/*
	 * Set and write the playlist status to preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the broadcasts and onDestroy; the preference copy lets static callers
		// read the status without a service instance.
		status = newStatus;
		writePlaylistStatusPreference(PREF_STATUS, status);
	}
	
	/*
	 * Broadcast playlist loaded message
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast is sent, so receivers calling
			// getCurrentPlaylist already see it.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/*
	 * Broadcast playlist not loaded message
	 */
	private void broadcastNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why no playlist was delivered.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Broadcast playlist expanded message
	 */
	private void broadcastExpanded(final Playlist playlist, final String playlistId) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/*
	 * Broadcast playlist saved message
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Broadcast an error
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the status name; the file name and playlist id are added only when
		// known, so receivers must allow for either being absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * Write a playlist status to prefs
	 */
	private void writePlaylistStatusPreference(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
																  Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is up to date before the
				// broadcast that follows goes out.
				editor.commit();
			}
		}
	}
	
	/*
	 * Read the current playlist status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// With no stored status, UNKNOWN is returned; a stored value must be a PlaylistStatus
		// constant name, as setStatus writes it, since valueOf throws IllegalArgumentException for
		// any other string.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME,
																			 Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			ret = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
															   PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/*
	 * Get current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance and is shared within the process;
		// this class sets it only in broadcastLoaded and broadcastExpanded.
		return currentPlaylist;
	}
	
	/*
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio83192_PlaylistManager.currentPlaylist = playlist;
	}
	
	/*
	 * Is the current playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read preferences, so they report the last status written even after the
		// service has stopped.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Is the current playlist being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Is the current playlist being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	public static String getKeyPrefix() {
		// Returns the preferences file name followed by a dot.
		return PREFS_NAME + ".";
	}
}
