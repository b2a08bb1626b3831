/*
 * Runs playlist work (loading, expanding and saving) as a queued background service and reports
 * each outcome through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL
 * intents; onHandleIntent handles one intent at a time on the worker thread, while CANCEL is also
 * caught earlier in onStartCommand on the main thread. Every step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can read it through the static
 * getStatus helpers. The static lastPlaylist links the steps: a successful load or expansion
 * stores it, and EXPAND and SAVE work from it.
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

public class Radio83178_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded replace
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	/**
	 * These volatile fields are written by onHandleIntent on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Radio83178_PlaylistManager() {
		super("Radio83178_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The action and broadcast names below all begin with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.";
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist newLastPlaylist) {
		lastPlaylist = newLastPlaylist;
	}
	
	/**
	 * Reads the status last written by setStatus, falling back to UNKNOWN when nothing is stored.
	 * The stored text must match a PlaylistStatus constant, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Radio83178_PlaylistManager.PreferenceName, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static final String PreferenceName = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager";
	/**
	 * Holds the same key that getStatus reads as the literal "STATUS".
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Keeps the field and the stored copy in step; broadcasts read the field, so callers set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value before the broadcast that follows goes out.
				editor.commit();
			}
		}
	}
	
	
	
	static final String PLAYLIST_LOAD = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.action.LOAD";
	static final String PLAYLIST_EXPAND = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.action.EXPAND";
	static final String PLAYLIST_SAVE = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.action.SAVE";
	static final String PLAYLIST_CANCEL = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.action.CANCEL";
	
	static final String PLAYLIST_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_MAX_AGE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_FILES_RESID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	static final String PLAYLIST_TITLES_RESID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	static final String PLAYLIST_DESCRIPTIONS_RESID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PLAYLIST_TRACK_TYPES_RESID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String PLAYLIST_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

	static final String PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_ERROR = "com.mivorio.dev278432.app416902.Radio83178.PlaylistManager.broadcast.ERROR";

	static Intent createLoadIntent(Context context, String filename) {
		Intent iLoad = new Intent(PLAYLIST_LOAD, null, context, Radio83178_PlaylistManager.class);
		iLoad.putExtra(PLAYLIST_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		iLoad.putExtra(PLAYLIST_MAX_AGE, 0L);
		
		return iLoad;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written (savePlaylist replaces it), so
		// it is left alone; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// CANCEL is handled here because onStartCommand runs on arrival, while onHandleIntent
			// would only reach it after the current job finished.
			if (PLAYLIST_CANCEL.equals(action)) {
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
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename = "";
			String basePlaylistId = "";
			
			if (PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(PLAYLIST_FILENAME);
				// With no extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxFileAge = intent.getLongExtra(PLAYLIST_MAX_AGE, 24 * 60 * 60 * 1000);
				
				// only load a playlist if the filename is a valid "non-empty" string
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAge);

					// if loading has been cancelled...
					if (cancelled || (loader != null && loader.isCancelled())
					// or if an expander has been set AND it has been cancelled
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means a stale, missing or failed file; loadPlaylist has
						// already set the matching status, which broadcastNotLoaded sends.
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				boolean saveAfterExpanding = false;
				
				// Expansion needs a playlist already loaded or expanded; without one it reports
				// ERROR_EXPANDING with no filename or id.
				if (lastPlaylist != null) {
					basePlaylistId = lastPlaylist.id;
					
					filesResourceId = intent.getIntExtra(PLAYLIST_FILES_RESID, 0);
					titlesResourceId = intent.getIntExtra(PLAYLIST_TITLES_RESID, 0);
					descriptionsResourceId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RESID, 0);
					trackTypesResourceId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RESID, 0);
					filename = intent.getStringExtra(PLAYLIST_FILENAME);
					saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);
					// With an empty filename there is nowhere to save, so the save step is
					// dropped.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else {
						if (lastPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the base playlist's id and title and
								// copies its remaining metadata, so only the track list comes from
								// the four resource arrays.
								expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);

								if (expander != null) {
									String[] playlistFileNames = resources.getStringArray(filesResourceId);
									String[] playlistTitles = resources.getStringArray(titlesResourceId);
									String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
									String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);

									expander.description = lastPlaylist.description;
									expander.category = lastPlaylist.category;
									expander.author = lastPlaylist.author;
									expander.imageUrl = lastPlaylist.imageUrl;

									expandedPlaylist = expander.expand(playlistFileNames, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
								}
							}
						}
					}
					
					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs; that check comes before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is given the expanded playlist, so it plays from the
							// expanded track list.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							broadcastExpanded(expandedPlaylist);
							
							// Saving happens after the broadcast, so listeners hear EXPANDED first
							// and SAVED or ERROR after.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(PLAYLIST_FILENAME);
				// Saves whichever playlist was last loaded or expanded; savePlaylist reports an
				// error if there is none.
				savePlaylist(lastPlaylist, filename);
			} else if (PLAYLIST_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads without failure or cancellation and is within
	 * maxFileAge; otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: limit 86,400,000 and a file stamped two hours earlier gives
					// 7,200,000, within range, so FRESH. A stamp in the future gives a negative
					// age and counts as STALE.
					if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Requires a playlist and a non-empty filename. Success returns early after broadcasting
	 * SAVED; every other path, including an IOException, ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader wraps the playlist to write, and this also becomes the loader that
			// onDestroy checks.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Stored before sending, so a receiver that reads getLastPlaylist gets this playlist.
			lastPlaylist = playlist;
			
			i.putExtra(PLAYLIST_FILENAME, filename);
			i.putExtra(PLAYLIST_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			lastPlaylist = playlist;

			i.putExtra(PLAYLIST_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set by loadPlaylist so receivers can tell STALE from NOT_FOUND or
		// ERROR_LOADING.
		i.putExtra(PLAYLIST_STATUS, status.name());
		i.putExtra(Radio83178_PlaylistManager.PLAYLIST_FILENAME, filename);
		
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and id are optional extras; each is added only when the caller passed one.
		i.putExtra(PLAYLIST_STATUS, status.name());
		if (filename != null) {
			i.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
