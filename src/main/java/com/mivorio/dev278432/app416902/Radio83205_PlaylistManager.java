/*
 * A background IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, and saves it, reporting each outcome through local broadcasts. Requests
 * run one at a time on the worker thread in onHandleIntent, while onStartCommand catches CANCEL on
 * the main thread and flags the running loader or expander through volatile fields. Each step
 * records a PlaylistStatus both in memory and in private SharedPreferences, so static helpers such
 * as isExpanding can read it from any ContextWrapper. The last loaded or expanded playlist is kept
 * in a static field that the expand and save actions read.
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

public class Radio83205_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	
	private static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";
	
	private static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	
	private static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";
	
	private static final String EXTRA_FILENAME = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Default upper age for a loaded file when the intent carries no max-age extra: 86,400,000 ms
	 * is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String BROADCAST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS =
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	
	private static final String PREF_FILE =
		"com.mivorio.dev278432.app416902.Radio83205.PlaylistManager";
	
	private static final String STATUS_PREF_KEY = "STATUS"; 
	
	/**
	 * Shared prefix for the action and broadcast names; the static initializers above can call it
	 * because it is a static method returning a literal.
	 */
	static public String getActionPrefix() { 
		return "com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.";
	}
	
	static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also puts its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives a single service instance; set after a successful load or expand and
	 * read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio83205_PlaylistManager() {
		super("Radio83205_PlaylistManager");

	}

	/**
	 * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist,
	 * so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio83205_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Taken before loading, so age is measured from the start of the request, not from
				// when reading ends.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long lastModified = loader.timestamp;
					final long age = now - lastModified;
					// A max age of zero or less skips this check. Example: max age 86,400,000 ms
					// and a file written 25 hours ago gives age 90,000,000, so status becomes
					// STALE and null is returned; a timestamp in the future gives a negative age
					// and is also treated as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks; every other path returns inside the try.
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Every status change goes through here so the in-memory field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_PREF_KEY, newStatus);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all end in
		// ERROR_SAVING and an error broadcast carrying the filename.
		if (playlist != null && filename != null && !"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			final String statusName = prefs.getString(STATUS_PREF_KEY, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone so the file write is not cut off; any other
		// running or pending loader or expander is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reads four string arrays from resources and copies the playlist's other fields onto the
	 * expander before building; onHandleIntent passes the playlist's imageUrl, description and
	 * category as baseUrl, logoUrl and iconUrl, and they go back into the expander fields of the
	 * same names.
	 */
	private Playlist expandPlaylist(Resources res, String playlistId, String playlistName, 
			String baseUrl, String logoUrl, String iconUrl, String author, 
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expanded = null;
		expander = new Playlist.PlaylistExpander(playlistId, playlistName);
		if (expander != null) {
			final String[] files = res.getStringArray(filesResId);
			final String[] titles = res.getStringArray(titlesResId);
			final String[] descriptions = res.getStringArray(descriptionsResId);
			final String[] trackTypes = res.getStringArray(trackTypesResId);
			expander.imageUrl = baseUrl;
			expander.description = logoUrl;
			expander.category = iconUrl;
			expander.author = author;
			expanded = expander.expand(files, titles, descriptions, trackTypes).build();
		}
		return expanded;
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, letting receivers tell the failure kinds
		// apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any check so isLoadingOrExpanding reports true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0; an intent without the extra gets the
				// 24-hour default.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: even a loaded playlist is reported as
					// CANCELLED_LOADING if cancel arrived during the load.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource-id extra yields 0, which getStringArray cannot resolve to
					// an array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename still passes,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					Playlist expanded = null;
					// Checked before the resource arrays are read, so a cancel that arrived
					// earlier skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expanded = expandPlaylist(res, playlist.id, playlist.title,
									playlist.imageUrl, playlist.description, playlist.category, 
									playlist.author, 
									filesResId, titlesResId, descriptionsResId, trackTypesResId);
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED and then
						// SAVED or an error as separate events.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist; if no load or expand has set it, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so CANCEL reaches a load or
			// expand still running on the worker thread; the cancel intent is still passed to
			// super and later ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancel for any loader
				// or expander still running or pending.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
