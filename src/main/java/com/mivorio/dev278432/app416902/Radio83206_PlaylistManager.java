/*
 * Runs playlist work on the IntentService's single background thread: it loads a playlist file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. Each step records its progress as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so the static helpers such as isLoading can read it without a service
 * instance. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. The loaded or expanded playlist is kept in a static field that save and expand
 * read. Cancel intents are handled in onStartCommand on the main thread, so they can flag a loader
 * or expander while a queued job is still running.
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

public class Radio83206_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent matches these action strings with equals; ACTION_CANCEL is also checked in
	 * onStartCommand before the intent is queued.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read only by the expand action, and only when the intent's filename is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource ids default to 0 when absent and are passed straight to
	 * Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries status.name(), the PlaylistStatus value at the moment the broadcast is built.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	/**
	 * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by the worker for each load or save, and cancelled from the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single intent; it is replaced only after a fresh load or a
	 * successful expand.
	 */
	private static Playlist currentPlaylist;
	
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, 
				Radio83206_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age, unlike the one-day
		// default used when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Radio83206_PlaylistManager() {
		super("Radio83206_PlaylistManager");
	}

	/**
	 * Returns null unless the load succeeds, is not cancelled and is young enough. Example: now
	 * 10000, lastModified 4000, max 5000 gives age 6000, so the status is STALE. A cancelled load
	 * without an exception leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so that a cancel arriving on the main thread can
		// reach the running loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long lastModified = playlistLoader.timestamp;
					long ageMillisecs = now - lastModified;
					// a maximum age of zero or less accepts a playlist of any age
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here; onHandleIntent stores it in
						// currentPlaylist afterwards.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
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
	 * Returns UNKNOWN when no status was ever stored; otherwise it parses the enum name written by
	 * saveStatus, for example "SAVED" becomes PlaylistStatus.SAVED.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String name = prefs.getString(PREFS_STATUS, status.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	
	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings; the EXTRA_ names use a shorter
	 * prefix without Radio83206.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Because EXPANDING counts for isLoading and isSaving too, all three helpers return true while
	 * an expansion runs.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper); 
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress keeps its loader running; only a pending or running load is marked
		// cancelled, while an expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	  @Override
	  protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so observers see it even when the
			// request fails at once.
			setStatus(PlaylistStatus.LOADING);
	    	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 is 86,400,000 ms, one day, and applies only when
				// the intent has no max-age extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen after loading wins over any result, so a playlist loaded just
					// before the cancel is neither stored nor broadcast; the expander checked here
					// may be left over from an earlier expand.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								String playlistId = playlist.id;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here tells receivers why nothing was loaded, for
							// example STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);						
						}

					}
				}
	      } else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it is
			// null or the filename is missing.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
	      } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = currentPlaylist;
			// No playlist has been loaded or expanded yet, so the error broadcast carries neither
			// filename nor playlist id.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			} else {
				String playlistId = oldPlaylist.id;
				boolean saveAfterExpanding = false;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null; 
				// A cancel that arrived before the resources are read stops the expansion without
				// building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, oldPlaylist.id);
					return;
				} else {
					if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so a cancel or onDestroy can
							// stop it; it takes the old id and title, and the metadata is copied
							// next.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.category = oldPlaylist.category;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				String errorFilename = null;
				// A cancelled expander takes precedence over any playlist it managed to build.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(errorFilename, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after AudioService has received the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(errorFilename, playlistId);
				}
			}
		}  else if (ACTION_CANCEL.equals(action)) {
		}		
	    }
	  }
	  
	  /**
	   * Wraps the playlist in a new loader kept in the field; while the status is SAVING,
	   * onDestroy leaves that loader alone.
	   */
	  private void savePlaylist(Playlist playlist, String filename) {
			if (playlist == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						sendSavedBroadcast(filename);					
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						sendErrorBroadcast(filename, null);
					}
				}
			}
	  }

	  /**
	   * Updates the field and the stored preference together, so static readers and this instance
	   * agree on the status.
	   */
	  private void setStatus(PlaylistStatus status) {
			this.status = status;
			saveStatus(PREFS_STATUS, status);
	  }
	  
	  private void sendSavedBroadcast(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
	  }
	  
	  private void saveStatus(String prefName, PlaylistStatus value) {
		  SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(prefName, value.name());
					// commit writes synchronously, so readStatus sees the new value as soon as
					// setStatus returns.
					editor.commit();
				}
			}
	  }

	/**
	 * The status name lets receivers tell which step failed; the filename and the playlist id are
	 * added only when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so it stays set for the rest of this
				// instance's life.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super and queued, and its branch in
				// onHandleIntent does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

}
