/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports results as local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the inline expand step or savePlaylist. Expand and save both act on the static
 * currentPlaylist that an earlier load or expand left behind. Each status change is committed to
 * shared preferences, so the static query methods can read it without a service instance. A cancel
 * intent is handled on the main thread in onStartCommand, which marks the loader and expander that
 * the worker checks when its step returns.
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

public class Radio188209_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. A successful load or expand sets it, and the
	 * expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 accepts a saved playlist however old it is. Without this extra,
	 * onHandleIntent would use a one-day limit.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio188209_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
		return intent;
	}

	/**
	 * Reads the same preferences file and key that saveStatusPref writes. Returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	/**
	 * Prefix shared by every ACTION_ and BROADCAST_ name below.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev278432.app416902.Radio188209.PlaylistManager.";
	}

	/**
	 * Goes by the persisted status rather than by a live service, so the answer reflects the last
	 * status that was committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the playlist that later expand and save intents will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static final String ACTION_LOAD_PLAYLIST = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_CANCEL_ACTIVE_OPERATION = getPackagePrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = getPackagePrefix() + "action.SAVE";

	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Loading and Saving parameters
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

	// Expanding parameters
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

	private static final String TAG = "com.mivorio.dev278432.app416902.Radio188209.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread. Nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status. Broadcasts send its name as EXTRA_STATUS, so it must be set
	 * before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Commits synchronously, so getStatus already sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}

	public Radio188209_PlaylistManager() {
		super("Radio188209_PlaylistManager");
	}

	/**
	 * Volatile because the worker replaces these objects while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile com.mivorio.dev278432.app416902.Playlist.PlaylistExpander expander;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so an in-progress save can finish. A pending
		// or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day (86400000 ms) when the extra is absent. A value of 0 or
				// less turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after the load returns. A cancel that arrived during the load wins even
				// if a playlist came back, and a cancelled expander left over from an earlier
				// intent also counts.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers that call getCurrentPlaylist
					// get the new playlist.
					currentPlaylist = playlist;
					bi.putExtra(EXTRA_FILENAME, filename);
					bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bi);
				} else {
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					bi.putExtra(EXTRA_STATUS, status.name());
					bi.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bi);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand. Without one, the
				// service reports ERROR_EXPANDING.
				Playlist input = currentPlaylist;
				String playlistId = null;
				if (input != null) {
					playlistId = input.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpand = false;
				// A null filename passes this test. If save-after-expanding was requested,
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist p = null;
				// Catches a cancel that arrived before expansion started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, input.id);
					return;
				} else if (input != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(input.id, input.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String [] titles = res.getStringArray(titlesResId);
							String [] descs = res.getStringArray(descriptionsResId);
							String [] types = res.getStringArray(trackTypesResId);
							expander.description = input.description;
							expander.imageUrl = input.imageUrl;
							expander.author = input.author;
							expander.category = input.category;
							// The four resource arrays are passed in this fixed order, and the
							// metadata copied from the input carries over to the built playlist.
							p = expander.expand(files, titles, descs, types).build();
						}
					}
				}

				// A cancel during expansion takes precedence over any playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist is switched to
					// it.
					AudioService.onPlaylistExpanded(p);

					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					if (p != null) {
						currentPlaylist = p;
						bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(bi);
					}

					// Saves within the same intent, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL_ACTIVE_OPERATION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches the job that
		// is running instead of waiting behind it. The intent is still passed to super, and
		// onHandleIntent later ignores it.
		if (intent != null && ACTION_CANCEL_ACTIVE_OPERATION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels anything that is still
			// pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the load succeeds and the playlist is young enough. Otherwise
	 * it returns null and leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or as LOADING
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time the load takes does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = (now - loader.timestamp);
					// For example, with a max age of 86400000 and a timestamp 90000000 ms before
					// now, the age exceeds the limit, so the result is STALE. A timestamp in the
					// future gives a negative age, which is also STALE.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis> maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(p);
					return p;
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * playlist is written through a loader that wraps it.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field, and onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * Sends the status name so receivers can tell which kind of failure happened. The filename and
	 * playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}
}
