/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist from a file,
 * expanding the current playlist with tracks read from string-array resources, and saving it to a
 * file. Each step sets a status that is kept in a volatile field and also written to private
 * SharedPreferences, so getStatus can read it from any context. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in a static field for callers to read
 * after the broadcast arrives. Expand and save act on whatever playlist was last stored, so a load
 * normally has to finish first.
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
 * An IntentService that can load, expand and save playlists.
 */
public class Radio83189_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.ERROR";
	/**
	 * Returned by getKeyPrefix; the status itself is stored under _KEY_STATUS without this prefix.
	 */
	static final String _KEY_PREFIX = "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.";
	static final String _KEY_STATUS = "STATUS";
	/**
	 * 86,400,000 ms, the max age used when a load intent carries no max-age extra.
	 */
	private static final long _DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and checked by the load and expand paths; nothing in this class
	 * clears it, so it holds for the life of this instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio83189_PlaylistManager() {
		super("Radio83189_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the XML file representing the playlist at
	 * the filename parameter, without checking the age of the file.
	 * <p/>
	 * The intent service will broadcast a message when done with either {@link #BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR} indicating the
	 * result. Use {@link #getCurrentPlaylist()} and {@link #getStatus(ContextWrapper)}
	 * to get the current playlist and status after broadcast is received.
	 *
	 * @param context  A valid Context used to build the intent
	 * @param filename Filename containing XML structure of the playlist that should be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio83189_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0), so
		// the file is used however old its timestamp is.
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getKeyPrefix() {
		return _KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value, not the field, so status can be queried without a reference to
	 * the running service; a missing key gives UNKNOWN, and valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences aPreferences = cw.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager", MODE_PRIVATE);
		if (aPreferences != null && aPreferences.contains(_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(aPreferences.getString(_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return The last successfully loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the status of a playlist being loaded or expanded
	 * is {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == getStatus(cw);
	}

	/**
	 * Returns true if the status of a playlist being loaded or expanded
	 * is either {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Returns true if the status of a playlist being saved or expanded
	 * is either {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every result, from any action, is sent through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Radio83189_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// Skipped while saving because savePlaylist puts its own loader in this field, and that
		// write is left to finish.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		}
		if (expander != null && (expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles a cancel request right away, before any queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand gets each start request at once on the main thread, while onHandleIntent
		// takes queued intents one at a time, so handling cancel here reaches the job running now.
		// The cancel intent is still passed on and later queued, but onHandleIntent has no branch
		// for it.
		if (null != intent &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAge = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", _DAY_IN_MILLISECS);
				// A null or empty filename sets ERROR_LOADING and sends an error broadcast without
				// a load attempt.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after load returns and wins over any playlist it
					// produced, giving CANCELLED_LOADING through BROADCAST_ERROR.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// A null result without a cancel means loadPlaylist already set STALE,
							// NOT_FOUND or ERROR_LOADING, and that status travels in the broadcast
							// so receivers can tell why.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id is passed to getStringArray below, so all four extras must be given.
					int filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander per request, kept in the field so a cancel or
							// onDestroy can reach it; the current playlist's metadata is copied
							// onto it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] audioUrls = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expandedPlaylist = expander.expand(audioUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, a cancel seen after expand returns wins over its result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast is sent and before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later save or expand works on
							// the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread, so status moves on from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING, followed by a second
							// broadcast.
							savePlaylist(expandedPlaylist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none stored, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Stores the loader in the field before loading so a cancel can flag it mid-load. Only a
	 * fresh, uncancelled, successful load returns a playlist. Example: maxAge 86,400,000 and a
	 * timestamp 90,000,000 ms before now gives age > maxAge, so status becomes STALE and null is
	 * returned; a timestamp after now gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		this.loader = loader;
		if (loader != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(
						Radio83189_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(
								Radio83189_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a new loader to write it. Success returns early; a null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(
						Radio83189_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preferences in step: the field feeds broadcasts, the preferences
	 * feed getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(_KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences aPrefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager", MODE_PRIVATE);
		if (aPrefs != null) {
			SharedPreferences.Editor aPrefsEditor = aPrefs.edit();
			if (aPrefsEditor != null) {
				aPrefsEditor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns; blocking is acceptable here because callers run on the worker
				// thread.
				aPrefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Status comes from the field, so callers set the failing status before calling this.
		broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
