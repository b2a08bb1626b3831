/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each status change is written to a
 * volatile field and to private shared preferences, so static helpers such as isLoading can read
 * progress without a service instance. The loaded or expanded playlist sits in a static field:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it, so they need an earlier LOAD or
 * setCurrentPlaylist. Cancel requests arrive in onStartCommand on the main thread, which flags the
 * running loader or expander while the worker is still busy.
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

public class Radio83224_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83224.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Shared by all service instances and the static accessors, it outlives the service, so a
	 * later EXPAND or SAVE works on the playlist from an earlier LOAD.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Both broadcastError and the not-loaded broadcast read this field, so the status must be set
	 * before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
	 * stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio83224_PlaylistManager() {
		super("Radio83224_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadFromFile, so the file is accepted
	 * however old; an intent without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83224_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished and the file's age is within
	 * maxAgeMillis; otherwise returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING after a cancel.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillis) {
		
		// Create a playlist loader to load the file
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			Playlist playlist = null;
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the file's age.
				long now = System.currentTimeMillis();
				
				// Load the playlist from the file
				loader.load(this, filename);
				// On a cancel the status is left at LOADING here; a failure sets ERROR_LOADING.
				// The caller decides between cancelled and not-loaded.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// For example, a file saved two hours ago gives ageMillis 7200000, under the
				// one-day default of 86400000, so it is FRESH; a timestamp later than now gives a
				// negative age, which counts as STALE unless the check is off.
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
					// No maximum age was given, or the saved file is recent enough
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent stores it
					// and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// The saved file is older than the maximum age
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and nothing
				// is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus constant; a missing key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * otherwise a loader wrapping the playlist writes it, then SAVED is broadcast, or ERROR_SAVING
	 * if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing this in the loader field lets onStartCommand and onDestroy reach it during
			// the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Save the playlist to the file
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String preference, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preference, value.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name travels with the error, so callers set the failure status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too, so this is true during either phase.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while SAVING or EXPANDING; LOADING alone does not count as busy.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any operations which are in progress
		// The loader is not cancelled while a playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is one day (86400000 ms); createLoadIntent
				// passes 0 instead, which turns the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadFromFile(filename, maxAgeMillis);
					// A cancel outweighs the result: even a loaded playlist is dropped, and
					// CANCELLED_LOADING goes out as an error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING from loadFromFile.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist; with none, the outer else
				// reports ERROR_EXPANDING without a playlist id.
				final Playlist parent = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (parent != null) {
					final String parentId = parent.id;
					
					// Each extra is the resource id of a string array, and the four arrays go to
					// the expander together.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test and still reads the flag; savePlaylist then
					// reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before this point ends the request before any resource
					// array is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					} else if (parent != null){
						Resources res = getResources();
						if (res != null) {
							// Create a playlist expander to apply the titles and descriptions from the resource arrays
							expander = new Playlist.PlaylistExpander(parent.id, parent.title);
							if (expander != null) {
								String[] playlistFiles = res.getStringArray(filesId);
								String[] playlistTitles = res.getStringArray(titlesId);
								String[] playlistDescriptions = res.getStringArray(descriptionsId);
								String[] playlistTrackTypes = res.getStringArray(trackTypesId);
								// Copy details from the parent playlist
								expander.author = parent.author;
								expander.category = parent.category;
								expander.description = parent.description;
								expander.imageUrl = parent.imageUrl;
								expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					// A cancel during expand is checked first, so a playlist built after a late
					// cancel is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the static playlist is replaced and the
						// expanded broadcast sent, and only after that is the file saved if asked,
						// which sends its own saved or error broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// Do nothing: the cancelled flag was set in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, so it can flag work the worker
		// thread is doing now; super still queues the cancel intent, and onHandleIntent ignores
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the service to stop; onDestroy also cancels a loader or expander that
			// is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
