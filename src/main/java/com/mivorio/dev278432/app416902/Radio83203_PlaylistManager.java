/*
 * Runs as an IntentService that handles LOAD, EXPAND and SAVE requests for a playlist one at a
 * time on a worker thread, and reports each result through local broadcasts. A static current
 * playlist links the requests: LOAD sets it, EXPAND reads it and replaces it with the expanded
 * result, and SAVE writes it to a file, so EXPAND and SAVE depend on an earlier successful LOAD.
 * Each step records its progress through setStatus into private shared preferences, which the
 * static read and is-helpers query without a service instance. CANCEL is caught in onStartCommand
 * on the main thread, which flags the running loader or expander.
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

public class Radio83203_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL request in onStartCommand and checked by LOAD and EXPAND; nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Private preferences file whose only key is "STATUS", holding a PlaylistStatus constant name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83203.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.";
	private static final String ACTION_BASE = ACTION_PREFIX + "action.";
	private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_BASE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * copy its name into their extras, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance and carries the playlist from one request
	 * to the next.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;

	}
	
	public static String getActionPrefix() {

		return ACTION_PREFIX;
		
	}

	public Radio83203_PlaylistManager() {
		
		super("Radio83203_PlaylistManager");
		// intent service that loads, expands and saves playlists in the background
		
	}
	
	/**
	 * Reads status from given context. No instance of PlaylistManager needed
	 */

	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		
		// With no stored entry the result stays UNKNOWN; valueOf throws IllegalArgumentException
		// if the stored string is not a constant name.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}

		return result;

	}
	
	/**
	 * Builds the LOAD request for onHandleIntent, with the filename as the only required extra.
	 */
	static Intent createLoadIntent(final Context callingContext, final String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, callingContext, Radio83203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 accepts a playlist file of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
		
	}

	static boolean isLoading(ContextWrapper context) {
		
		// EXPANDING counts as loading too, so callers see the whole load-then-expand sequence as
		// one loading phase.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
	}


	@Override
	public void onCreate() {
		
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		
		// The loader is left alone while SAVING because savePlaylist reuses the loader field for
		// the write; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
			
		}
		
		super.onDestroy();
		
	}
	
	/**
	 * Loads the playlist file. Returns null if the file is older than maxAge (when maxAge is positive),
	 * or if loading failed or was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (loader != null) {
			try {

				// Taken before the load, so the age is measured from when the request started, not
				// when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// On cancel no status is written here; the caller decides from the loader's
				// state. A failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp 3600000 ms before now give age
					// 3600000, which is FRESH; a timestamp after now gives a negative age, which
					// is STALE unless maxAge is zero or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);

					} else {

						setStatus(PlaylistStatus.STALE);

					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				// Caught before IOException because FileNotFoundException is a subclass and would
				// otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return result;

	}
	
	/** 
	 * Saves the given playlist into the given file.
	 * 
	 * @param playlist playlist to save
	 * @param filename name of the file to save to
	 */

	private void savePlaylist(Playlist playlist, final String filename) {
		
		// A null playlist, null filename or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, so onDestroy sees SAVING and does not mark this loader
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {

				return;

			}

			try {
			
				loader.save(this, filename);
							
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (IOException e) {
				
				e.printStackTrace();

			}
		}
		
		// if this code is reached something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	/**
	 * writes the status as an entry into the shared preferences
	 * @param status
	 */

	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		// The field and the preference are updated together, so the in-memory status and
		// readStatus always agree.
		writeStatus("STATUS", status);

	}

	/**
	 * Broadcasts an intent. Filename is put into the intent as an extra value with the key FILENAME
	 * @param filename
	 */

	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * Writes single string entry into shared preferences (to notify other parts the status of the
	 * playlist manager
	 * 
	 * @param key
	 * @param value
	 */

	private void writeStatus(String key, PlaylistStatus value) {

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			
			SharedPreferences.Editor mySharedPreferencesEditor = sharedPreferences.edit();
			if (mySharedPreferencesEditor != null) {
				
				mySharedPreferencesEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				mySharedPreferencesEditor.commit();
				
			}
		}				
	}

	/**
	 * Broadcasts an intent with the current status as error details. Filename and playlist id
	 * are added as extras when they are not null.
	 * 
	 * @param filename for LOAD and SAVE
	 * @param playlistId for EXPAND
	 */

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		
		// Uses the status field, so callers call setStatus with the error reason first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			
			intent.putExtra(EXTRA_FILENAME, filename);
			
		}
		
		if (playlistId != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		
		localBroadcastManager.sendBroadcast(intent);
		

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default max age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
			
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from any of the three sources wins, even when a playlist was
					// loaded, and reports CANCELLED_LOADING.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						if (playlist != null) {
							
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	

								// Stored before the broadcast, so a receiver calling
								// getCurrentPlaylist gets this playlist.
								Radio83203_PlaylistManager.setCurrentPlaylist(playlist);

								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									
								localBroadcastManager.sendBroadcast(loadedIntent);

							}
							
						} else {

							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	

							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							localBroadcastManager.sendBroadcast(notLoadedIntent);
							
						}
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					
				}

				// Kept so the cancel and error broadcasts below can name the playlist.
				final String playlistId = loadedPlaylist.id;
				
				Playlist expandedPlaylist = null;

				// A missing resource ID extra defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving can still be requested,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled == true) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;

				} else if (loadedPlaylist != null) {
					
					final Resources resources = getResources();		
					if (resources != null) {

						// The expander starts from the loaded playlist's id and title, and its
						// author, image URL, description and category are copied from it below.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
	
						if (expander != null) {
							
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.author = loadedPlaylist.author;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.description = loadedPlaylist.description;
							expander.category = loadedPlaylist.category;
							
							// The four arrays are passed in the order filenames, titles,
							// descriptions, track types.
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
	
						}
					}
				}
				
				// Catches a cancel from onStartCommand or onDestroy that arrived while expand was
				// running.
				if (expander != null && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;

				}

				if (expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);	

						// Replaces the current playlist before broadcasting, so receivers and a
						// later SAVE see the expanded version.
						Radio83203_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
						
					}

					if (saveAfterExpanding) {

						// Runs after the expanded broadcast, so a SAVED or ERROR_SAVING broadcast
						// follows it.
						savePlaylist(expandedPlaylist, filename);
																							
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist LOAD or EXPAND last stored, or reports ERROR_SAVING when
				// none exists.
				final Playlist playlist = getCurrentPlaylist();

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// if the intent says cancel a loading, expanding or saving set the flag cancelled and the 
		// flag in the loader and expander
		
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			// Handled here rather than in onHandleIntent because IntentService queues intents
			// behind the running one; this method runs on the main thread and can reach the job in
			// progress.
			cancelled = true;
			
			if (loader != null) {
				
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			}
			
			if (expander != null) {
				
				expander.cancel();
    			
    		}
			
			stopSelf();
			
		}
		
		// The super call still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);

	}


}
