/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a status in a volatile
 * field and also in shared preferences, so the static helpers such as isLoading can check progress
 * from another component. A playlist that has been loaded or expanded is kept in a static field
 * that outlives the service instance. EXPAND and SAVE act on whatever that field holds, so a LOAD
 * or setCurrentPlaylist must come first, or they report an error. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks after loading or
 * expanding.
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

public class Radio83236_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared in this class, so after a cancel every later LOAD or
	 * EXPAND in this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives after the IntentService stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Radio83236_PlaylistManager() {
		super("Radio83236_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted. Without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.LOAD", null, context,
				Radio83236_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	public static String getNamePrefix() {
		return "com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.";
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, and sets the matching
	 * status. On a cancel the status stays LOADING, and onHandleIntent turns it into
	 * CANCELLED_LOADING. Only a fresh playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// We have a playlist
					long fdMillis = now
							- playlistLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// fdMillis is 90000000, so the result is STALE and null. A timestamp in the
					// future gives a negative age and is also stale.
					if (maxAgeMillis > 0
							&& (fdMillis < 0 || fdMillis > maxAgeMillis)) {
						/*
						 * The playlist we loaded is older than the maximum age,
						 * so we ignore it.
						 */
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Broadcast a PLAYLIST_SAVED intent that the playlist has
	 * been successfully saved.
	 * 
	 * @param filename
	 *            the name of the file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra comes from the status field, so setStatus must be called before this. A
	 * null filename or id leaves out that extra.
	 */
	private void broadcastError(String filename, String inputPlaylistID) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
		}
		if (inputPlaylistID != null) {
			intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", inputPlaylistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Falls back to UNKNOWN when the key is absent. valueOf throws if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev278432.app416902.Radio83236.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev278432.app416902.Radio83236.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * A save that has started is not stopped, so a pending or running
		 * load is only cancelled while no save is in progress. A pending or
		 * running expansion is always cancelled.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// The state is set directly instead of through a cancel method. The loader
					// checks it through isCancelled.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return Radio83236_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio83236_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without the service instance,
	 * and it reflects whatever status was last committed.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean yes = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			yes = true;
		}
		return yes;
	}

	static boolean isLoading(ContextWrapper cw) {
		boolean yes = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			/*
			 * If it's expanding, it's loading
			 */
			yes = true;
		}
		return yes;
	}

	static boolean isSaving(ContextWrapper cw) {
		boolean yes = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			/*
			 * If it's expanding, it's saving
			 */
			yes = true;
		}
		return yes;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, so a load, an
		// expand and a save never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so that isLoading reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
				// If the extra is absent the default is 86400000 ms, one day; createLoadIntent
				// passes 0.
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// The check runs after loading returns. An expander left over from an earlier
					// EXPAND in this instance that was cancelled also counts.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							setCurrentPlaylist(pl);
							if (pl != null) {
								Intent out = new Intent();
								out.setAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_LOADED");
								out.addCategory(Intent.CATEGORY_DEFAULT);
								out.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
								out.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(out);
							}
						} else {
							Intent out = new Intent();
							out.setAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							out.addCategory(Intent.CATEGORY_DEFAULT);
							out.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
							out.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(out);
						}
					}
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					final String inputPlaylistId = pl.id;
					// These ids must name string-array resources. The arrays are passed to expand
					// in this order: files, titles, descriptions, track types.
					final int filesResourceId = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResourceId = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra(
							"com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
					// An empty filename turns the save off whatever the flag says. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes its id, title and metadata from the current
							// playlist, so the expanded playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null) {
								String[] fileArray = resources
										.getStringArray(filesResourceId);
								String[] titlesArray = resources
										.getStringArray(titlesResourceId);
								String[] descArray = resources
										.getStringArray(descsResourceId);
								String[] trackTypeArray = resources
										.getStringArray(trackTypesResourceId);
								playlistExpander.description = pl.description;
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.author = pl.author;
								playlistExpander.category = pl.category;
								playlist = playlistExpander
										.expand(fileArray, titlesArray, descArray,
												trackTypeArray).build();
							}
						}
					}
					// A CANCEL on the main thread can cancel the expander while expand is running,
					// so the result is checked here.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								// Keep the list
								Radio83236_PlaylistManager
										.setCurrentPlaylist(playlist);

								// Broadcast that we are done
								Intent out = new Intent();
								out.setAction("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								out.addCategory(Intent.CATEGORY_DEFAULT);
								out.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(out);
							}
							// The status then goes from EXPANDED to SAVING, and ends as SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind work that is running. super still queues the
		// intent, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * error starts as true, so an invalid argument, a failed save or a null loader all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true; // Assume the worst
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader. While the status is SAVING, onDestroy does not cancel
			// it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
