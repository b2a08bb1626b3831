/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, records each step's status in private SharedPreferences, and reports outcomes through
 * local broadcasts. A load reads a file through Playlist.PlaylistLoader, marks it STALE when a
 * positive max age is exceeded, and on success makes it the static currentPlaylist and tells
 * AudioService. An expansion takes that current playlist, builds a new one from four string-array
 * resources through Playlist.PlaylistExpander, makes that the current playlist and can save it.
 * Cancel intents are acted on in onStartCommand on the main thread, so they can reach a running
 * load or expansion before the queue gets to them.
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

public class Radio113807_PlaylistManager extends IntentService {
	// Application event broadcasting
	private LocalBroadcastManager broadcastManager; 

	// Status & cancellation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// A simple place to keep the current, in-memory version of the playlist
	private static Playlist currentPlaylist;

	/**
	 * The name given to super names IntentService's worker thread.
	 */
	public Radio113807_PlaylistManager() {
		super("Radio113807_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// MILLISECS_PER_DAY is used only when the extra is absent; createLoadIntent puts
				// 0, which turns the age check in loadPlaylist off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY);
				// Both null and "" are treated as missing and end in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The result is reported only if none of the service flag, the loader or the
					// expander field reports cancellation.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// loadPlaylist returns null for stale, missing, failed or cancelled files
						// and has already set the status that broadcastPlaylistNotLoaded sends.
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						// If the operation was cancelled after it started then notify
						// interested parties that loading didn't succeed
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}	
				else {
					// If a filename wasn't given then notify interested parties that loading didn't happen
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works only from the static currentPlaylist, so a successful load or
				// setCurrentPlaylist must come first; otherwise the else branch reports
				// ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String concreteFilename = "", playlistId = null;
					int filesResId, titlesResId, descsResId, typesResId, saveAfterExpanding;
					Playlist expandedPlaylist = null;

					playlistId = playlist.id;

					// Each resource id defaults to 0 when its extra is absent.
					filesResId		= intent.getIntExtra(EXTRA_EXPANDING_FILES_RES_ID, 0);
					titlesResId		= intent.getIntExtra(EXTRA_EXPANDING_TITLES_RES_ID, 0);
					descsResId		= intent.getIntExtra(EXTRA_EXPANDING_DESCRIPTIONS_RES_ID, 0);
					typesResId		= intent.getIntExtra(EXTRA_EXPANDING_TRACK_TYPES_RES_ID, 0);
					
					concreteFilename = intent.getStringExtra(EXTRA_FILENAME);	
					// && binds tighter than ?:, so the whole condition picks 1 or 0; for example
					// flag true with "list.dat" gives 1, flag true with "" gives 0.
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
							&& !"".equals(concreteFilename) ? 1 : 0;
					
					// Checked before any resources are read; the early return skips everything
					// below once CANCELLED_EXPANDING has been broadcast.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						Resources r = this.getResources();
						if (r != null) {
							// Kept in the field rather than a local so onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descsResId);
								String[] trackTypes = r.getStringArray(typesResId);
								
								// The constructor takes only id and title, so the remaining
								// playlist metadata is copied across by hand.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander
											.expand(files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}

					// A cancellation during expand wins over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);						
							// AudioService and listeners both get the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Besides notifying listeners, this call replaces currentPlaylist with
							// the expanded one.
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding == 1) {
								// Saving comes after the expanded broadcast, so listeners hear of
								// the expansion before SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, concreteFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Nothing has been loaded that could be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// Saves whatever is current; savePlaylist turns a null playlist or missing
				// filename into ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* 
				 * Cancelling is handled in onStartCommand
				 */
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stop a load still in progress (unless saving) and any running expansion
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();			
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, so the broadcast helpers can rely on it
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled flag and stop the running loader and expander
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// super still queues the intent, so a cancel intent also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only for a successful, fresh load; otherwise returns null after setting
	 * STALE, ERROR_LOADING or NOT_FOUND, and a load cancelled without failing sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// now is taken before the load, so the age is measured from the request time.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {								
					// A positive maxAge rejects files older than it or dated in the future
					long fileAge = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, fileAge
					// 90,000,000 exceeds maxAge and the file is STALE; with maxAge 0 any timestamp
					// is accepted.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the broadcast sent later in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch(FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	/**
	 * Replaces the loader field with one wrapping the playlist, so a cancel now reaches this
	 * saver, though onDestroy spares it while status is SAVING. On success it returns after the
	 * SAVED broadcast; a null playlist, a null or empty filename or an IOException falls through
	 * to ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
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
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Name of the private preferences file shared by the service and the static status readers;
	 * PREF_STATUS is its only key.
	 */
	private static final String PLAYLIST_MANAGER_PREF = "com.mivorio.dev278432.app416902.Radio113807.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Action, broadcast & extra identifiers
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Actions and broadcasts share getActionPrefix, while the extras below use a literal prefix
	 * without the Radio113807 segment.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_EXPANDING_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_EXPANDING_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_EXPANDING_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_EXPANDING_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Yields "com.mivorio.dev278432.app416902.Radio113807.PlaylistManager.", e.g. ACTION_LOAD ends
	 * in "...PlaylistManager.action.LOAD". It is a method, so the constants above can use it
	 * regardless of field order.
	 */
	public static String getActionPrefix() {
		StringBuilder prefixBuilder = new StringBuilder();
		prefixBuilder.append("com.mivorio.dev278432.app416902");
		prefixBuilder.append(".");
		prefixBuilder.append("Radio113807");
		prefixBuilder.append(".");
		prefixBuilder.append("PlaylistManager");
		prefixBuilder.append(".");
		return prefixBuilder.toString();
	}

	/**
	 * Keeps the field, read by onDestroy and the broadcasts, in step with the stored name that
	 * static readers in other components see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, this.status);
	}
	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getManagerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next broadcast goes out.
				editor.commit();
			}
		}
	}
	// Broadcast senders
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set it before calling this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The only place a loaded playlist becomes currentPlaylist, so a load that ends cancelled
	 * never replaces it.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist; // make the current in-memory playlist available
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist; // re-put the expanded in-memory playlist in place
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	// Intent factories
	static Intent createLoadIntent(Context context, String filename) {		
		// MAX_AGE 0 disables the staleness check, so loads started from this factory accept any
		// file timestamp.
		Intent intent = new Intent (ACTION_LOAD, null, context, Radio113807_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
	// Static helpers
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Static accessors for callers outside the service, backed by SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		return readSharedPreferenceState(context, PREF_STATUS, PlaylistStatus.UNKNOWN);
	}
	/**
	 * currentPlaylist is static, so it lives as long as the process rather than one service
	 * instance and survives between service runs.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private static PlaylistStatus readSharedPreferenceState(ContextWrapper context, String key, PlaylistStatus defaultValue) {
		PlaylistStatus status = defaultValue;
		SharedPreferences prefs = getManagerPrefs(context);
		if (prefs != null && prefs.contains(key)) {
			String state = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Stored strings come from PlaylistStatus.name() in saveStatus, so valueOf maps them
			// back to the same constant.
			status = PlaylistStatus.valueOf(state);
		}
		return status;
	}
	private SharedPreferences getManagerPrefs() {
		return getManagerPrefs(this);		
	}
	private static SharedPreferences getManagerPrefs(ContextWrapper context) {
		// Service and static callers open the same MODE_PRIVATE file by name, which is how status
		// crosses components.
		return context.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);		
	}
}
