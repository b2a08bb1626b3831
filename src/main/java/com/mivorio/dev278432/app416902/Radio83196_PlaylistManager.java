/*
 * Loads, expands and saves playlists on a background worker, stores each step's status in shared
 * preferences and reports results through local broadcasts. A LOAD intent reads a saved playlist
 * and checks its age. An EXPAND intent builds a fuller playlist from four string-array resources,
 * using the current playlist's id and details, and can save the result. A SAVE intent writes the
 * current playlist. The static current playlist is shared with callers and replaced after a
 * successful load or expansion, and the static status checks read the stored status, not the
 * instance field.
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

public class Radio83196_PlaylistManager extends IntentService {
	/**
	 * Shared across instances and static callers; replaced by setCurrentPlaylist, after a
	 * successful LOAD and after a successful EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status. setStatus also writes it to preferences so the static
	 * checks can read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL and not cleared in this class, so later LOAD or EXPAND intents handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;

	/**
	 * The maximum age of 0 makes loadPlaylist accept a saved file of any age; the one-day default
	 * in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.LOAD", null, context, Radio83196_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns the playlist or null. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING,
	 * or stays LOADING after a cancelled read. AudioService is told only on a fresh load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus newStatus;
			try {
				// The clock is read before loading, so the file's age is measured from the start
				// of the read.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled read returns without touching the status, so it stays LOADING until
				// onHandleIntent replaces it. A failed read sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				// A non-positive maximum age accepts a saved playlist of any age
				long fileAge = now - playlistFile.timestamp;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				} else {
					result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			} catch (FileNotFoundException ex) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, so the static checks below answer false
	 * before the first intent runs.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = cw.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager", MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves to SAVING, then SAVED with a PLAYLIST_SAVED broadcast,
	 * or ERROR_SAVING with an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running rather than cancelling
		// the write.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;
		boolean saved = false;
		try {
			playlistFile.save(this, filename);
			saved = true;
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is current before the next step or
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		this.writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String prefId, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefId, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; the filename
	 * and playlist id are added only when present.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	public Radio83196_PlaylistManager() {
		super("Radio83196_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as loading here, and in isSaving as saving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster  = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running load unless a save is in progress, then cancels a pending
		// or running expansion.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so a missing name goes LOADING
				// then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000l);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation from the flag, the loader or a leftover expander overrides any
				// loaded result and is reported as an error.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The broadcast status tells why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before broadcasting, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id falls back to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePath = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty path. A missing path with the
					// flag set reaches savePlaylist, which reports ERROR_SAVING.
					final boolean save = "".equals(savePath) ? false : intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and title, and the
							// lines below copy its description, image, author and category.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								// The four arrays are passed together to expand, and build
								// produces the resulting playlist.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expansion overrides a built playlist, and
					// nothing is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// as in the LOAD branch.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Saving follows the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, savePath);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current when this intent runs; with none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String savePath = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, savePath);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, as queued intents only reach onHandleIntent one at a time
		if (intent != null && "com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// A CANCEL intent is still passed on to the queue, but onHandleIntent has no branch for
		// it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
