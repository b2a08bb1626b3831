/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a named file,
 * expands the current playlist from string-array resources, and saves it. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so static helpers can check progress
 * from any Context, and it reports results through local broadcasts. A loaded or expanded playlist
 * goes into a static field shared with callers and is also handed to AudioService. A cancel
 * request arrives through onStartCommand on the main thread, which sets volatile fields and
 * cancels the active loader or expander while the worker thread is still busy.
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

public class Radio83204_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and stays reachable through getCurrentPlaylist
	 * and setCurrentPlaylist; LOAD and EXPAND replace it, while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Mirrors the value setStatus last wrote to SharedPreferences; broadcastError and the
	 * not-loaded broadcast send it to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so any later LOAD or EXPAND
	 * handled by this instance also reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent reaches this service, so every broadcast
	 * method can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio83204_PlaylistManager() {
		super("Radio83204_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist accept a playlist of any
	 * age; onHandleIntent uses one day only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context,
			String playlistFilename) {
		Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.LOAD", null, context,
				Radio83204_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns a playlist only after a fresh, successful load, and in that case sets FRESH and
	 * hands the playlist to AudioService first; on a null return, status already holds the cause
	 * that onHandleIntent broadcasts.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Captured before load runs, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				// A cancelled load returns null without changing the status, and onHandleIntent
				// then checks for cancellation; a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 172,800,000 ms before
					// now, age is over the limit and the result is STALE; a timestamp later than
					// now gives a negative age, which is also STALE.
					long age =  now - playlistFile.timestamp;
					// a playlist older than the allowed age is reported as stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist loadedPlaylist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Lets callers outside the service read the status that setStatus persisted, giving UNKNOWN if
	 * nothing has been stored yet; valueOf needs the stored string to be a constant name, and
	 * setStatus guarantees this by writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context
				.getSharedPreferences(
						"com.mivorio.dev278432.app416902.Radio83204.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Action and broadcast names in this class all begin with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException from save each fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusValue("STATUS", status);
	}

	private void broadcastPlaylistSaved(
			String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusValue(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev278432.app416902.Radio83204.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set status before calling this because the STATUS extra carries the current status
	 * name; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String file, String playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
		if (file != null) {
			broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", file);
		}
		if (playlist != null) {
			broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled when the service is destroyed, except
		// while SAVING, so a save in progress is not cut short; the expander is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.LOAD".equals(action)) {
				// 86,400,000 ms fits in an int and is widened to long as the default max age.
				final int day = 1000*60*60*24;
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
				final long maxAgeSecs = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", day);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeSecs);
					// Cancellation is checked after loading returns, so a CANCEL that arrived
					// mid-load takes precedence over whatever status loadPlaylist set.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on a successful load; a
								// stale or failed load keeps the previous one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", playlistFilename);
								broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the whole expansion works on one playlist even if
				// setCurrentPlaylist changes the static field in the meantime.
				Playlist currentPlaylist = Radio83204_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					// Kept before expansion so that error broadcasts name the playlist being
					// expanded.
					String originalPlaylistId = currentPlaylist.id;

					// Each of the four ids must name a string-array resource; getStringArray
					// throws Resources.NotFoundException for an id that does not resolve,
					// including the default 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Copies the source playlist's description, category, author and
								// image URL into the expander; only the track arrays come from
								// resources.
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() takes precedence, so its result is dropped and
					// neither published nor saved.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before PLAYLIST_EXPANDED is sent, so a receiver that
								// calls getCurrentPlaylist sees the expanded playlist.
								Radio83204_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs inline on this worker thread after the EXPANDED
							// broadcast, moving status on to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpansion) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
			} else if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			} else if ("com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent queues intents behind the one
		// that is running; setting the volatile fields lets the busy worker see the cancel.
		if (intent != null && "com.mivorio.dev278432.app416902.Radio83204.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
