/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both
 * in a field and in a private SharedPreferences file, so the static helpers such as readStatus can
 * report progress from any ContextWrapper, even when the service is not running. The loaded or
 * expanded playlist is kept in a static field shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist. EXPAND and SAVE read that field, so a successful LOAD or a
 * setCurrentPlaylist call has to come first. Results are announced as local broadcasts carrying
 * filename, playlist id or status-name extras.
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

public class Radio83225_PlaylistManager extends IntentService {
	
	/**
	 * Prefix of every action and broadcast name; getActionPrefix exposes it so receivers can match
	 * the broadcasts. Intent extras use the separate PARAM_PREFIX.
	 */
	private final static String ACTION_PREFIX = 
		"com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.";
	
	private final static String PARAM_PREFIX = 
		"com.mivorio.dev278432.app416902.PlaylistManager.extra.";	
	
	private final static String PREFS_NAME = 
		"com.mivorio.dev278432.app416902.Radio83225.PlaylistManager";
	
	private final static String PREF_STATUS = "STATUS";
	
	private final static String ACTION_LOAD = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"action.LOAD";
	
	private final static String ACTION_EXPAND = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"action.EXPAND";
	
	private final static String ACTION_SAVE = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"action.SAVE";	
	
	private final static String ACTION_CANCEL = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"action.CANCEL";	
	
	private final static String EXTRA_FILES_RES_ID = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"FILES_RES_ID";	

	private final static String EXTRA_TITLES_RES_ID = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"TITLES_RES_ID";	

	private final static String EXTRA_DESCRIPTIONS_RES_ID = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"DESCRIPTIONS_RES_ID";	

	private final static String EXTRA_TRACK_TYPES_RES_ID = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"TRACK_TYPES_RES_ID";	
	
	private final static String EXTRA_FILENAME = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"FILENAME";	
	
	private final static String EXTRA_MAX_AGE_MILLISECS = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"MAX_AGE_MILLISECS";	
	
	private final static String EXTRA_SAVE_AFTER_EXPANDING = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"SAVE_AFTER_EXPANDING";	
	
	private final static String EXTRA_STATUS = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"STATUS";	
	
	private final static String EXTRA_PLAYLIST_ID = 
		Radio83225_PlaylistManager.PARAM_PREFIX + 
		"PLAYLIST_ID";	
	 
	private final static String ACTION_PLAYLIST_LOADED = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"broadcast.PLAYLIST_LOADED";

	private final static String ACTION_PLAYLIST_NOT_LOADED = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"broadcast.PLAYLIST_NOT_LOADED";

	private final static String ACTION_PLAYLIST_EXPANDED = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"broadcast.PLAYLIST_EXPANDED";
	
	private final static String ACTION_PLAYLIST_SAVED = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"broadcast.PLAYLIST_SAVED";
	
	private final static String ACTION_ERROR = 
		Radio83225_PlaylistManager.ACTION_PREFIX + 
		"broadcast.ERROR";	
	
	/**
	 * Static, so it outlives each service instance and is visible to callers in the same process;
	 * it is replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	/**
	 * Replaced on the worker thread for each job and flagged as cancelled from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL intent; nothing in the class clears it, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast helper can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio83225_PlaylistManager() {
		
		// The name given to super becomes the name of the worker thread.
		super("Radio83225_PlaylistManager");

	}

	public static String getActionPrefix() {
		return Radio83225_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				Radio83225_PlaylistManager.ACTION_LOAD, null, 
				context, Radio83225_PlaylistManager.class);
		intent.putExtra(Radio83225_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio83225_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;		
	}
	
	/**
	 * Reads the persisted status, which reflects the last value written, possibly by an earlier
	 * run of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Radio83225_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = Radio83225_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Radio83225_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. Enum valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name; only saveStatus writes this key, and it writes
	 * enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences(Radio83225_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Radio83225_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					Radio83225_PlaylistManager.PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	
	
	static Playlist getCurrentPlaylist() {
		return Radio83225_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio83225_PlaylistManager.currentPlaylist = playlist;
	}	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);		
		
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is the one wrapping the playlist being written, so it is left
		// alone; otherwise a pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && 
					(this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				// The loader is cancelled by writing its state field directly, while the expander
				// has a cancel method.
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			} 
		}
		if (this.playlistExpander != null && 
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		} 
		super.onDestroy();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread when the intent arrives, before queuing, so
		// CANCEL can flag work that onHandleIntent is still running. The CANCEL intent is still
		// passed to super and queued, and onHandleIntent then does nothing with it.
		if (intent != null && 
				Radio83225_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (Radio83225_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(Radio83225_PlaylistManager.EXTRA_FILENAME);
				// One day in milliseconds is the default when the extra is absent;
				// createLoadIntent always passes 0.
				final long maxAge = 
						intent.getLongExtra(Radio83225_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
								86400000L);				
				// A null filename produces an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// After the load returns, three cancellation signals are checked: the CANCEL
					// flag, the loader, and any expander still held from an earlier EXPAND.
					if (!this.cancelled &&
						(this.playlistLoader == null || !this.playlistLoader.isCancelled()) &&
						(this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent bintent = new Intent();
								bintent.setAction(Radio83225_PlaylistManager.ACTION_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so a receiver
								// calling getCurrentPlaylist sees the new playlist.
								Radio83225_PlaylistManager.currentPlaylist = playlist;
								bintent.putExtra(Radio83225_PlaylistManager.EXTRA_FILENAME, 
										filename);
								bintent.putExtra(Radio83225_PlaylistManager.EXTRA_PLAYLIST_ID, 
										playlist.id);
								this.broadcastManager.sendBroadcast(bintent);
							}
							
						} else {
							// Status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent bintent = new Intent();
							bintent.setAction(Radio83225_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra(Radio83225_PlaylistManager.EXTRA_STATUS, this.status.name());
							bintent.putExtra(Radio83225_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(bintent);							
						}
					} else {
						// Cancellation is reported through ACTION_ERROR, with CANCELLED_LOADING as
						// the status extra.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			} else
			if (Radio83225_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the shared field, so a setCurrentPlaylist call during expansion does
				// not change the playlist being expanded.
				final Playlist thePlaylist = Radio83225_PlaylistManager.currentPlaylist; 
				
				if (thePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);				
				} else {
					// A missing extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(
							Radio83225_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Radio83225_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Radio83225_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Radio83225_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							Radio83225_PlaylistManager.EXTRA_FILENAME); 
					// Saving happens only when requested and the filename is not empty. A null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :  
							intent.getBooleanExtra(
									Radio83225_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// An earlier CANCEL stops the job here, before any expander is built.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, thePlaylist.id);
						return;
					} else if (thePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the id and title; the remaining metadata is
							// copied before expand and build produce the new playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(
									thePlaylist.id, thePlaylist.title);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);						
								this.playlistExpander.author = thePlaylist.author;
								this.playlistExpander.description = thePlaylist.description;
								this.playlistExpander.category = thePlaylist.category;
								this.playlistExpander.imageUrl = thePlaylist.imageUrl;						
								playlist = this.playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Covers a cancel that arrived while expand was running on this thread.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, thePlaylist.id);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the shared field is swapped and the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								final Intent bintent = new Intent();
								bintent.setAction(Radio83225_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio83225_PlaylistManager.currentPlaylist = playlist;
								bintent.putExtra(Radio83225_PlaylistManager.EXTRA_PLAYLIST_ID, 
										playlist.id);
								this.broadcastManager.sendBroadcast(bintent);							
							}
							
							// Saving follows the broadcast, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, thePlaylist.id);				
						}
					}
				}
			} else
			if (Radio83225_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVING is recorded first so that onDestroy does not mark the saving loader as
				// cancelled.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist thePlaylist = Radio83225_PlaylistManager.currentPlaylist; 
				final String filename = intent.getStringExtra(
						Radio83225_PlaylistManager.EXTRA_FILENAME); 
				this.savePlaylist(thePlaylist, filename);	
			} else 
			if (Radio83225_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} 
		}
	}

	/**
	 * Returns the playlist only when the load succeeds and is fresh; every other outcome returns
	 * null and leaves the reason in status. If the loader is cancelled, the status stays LOADING,
	 * as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (this.playlistLoader != null) {
			try {
				// Holds the current time, captured before reading, and is compared with the
				// timestamp stored in the file.
				final long lastModified = System.currentTimeMillis();
			    this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled()) {
					// nothing is returned when cancelled
				} else if (this.playlistLoader.hasFailed()) {
					// nothing is returned when reading failed
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, with maxAge 86400000 and a file stamped two days earlier,
					// elapsed is 172800000, which is more than maxAge, so the result is STALE. A
					// timestamp in the future gives a negative elapsed, which is also STALE.
					final long elapsed = lastModified - this.playlistLoader.timestamp;
					if (maxAge > 0l && (elapsed < 0l || elapsed > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only an exception overrides the status. Otherwise STALE, FRESH, ERROR_LOADING or
			// LOADING set above stays.
			if (status != PlaylistStatus.UNKNOWN) {
				this.setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise a loader wrapping the playlist replaces the field, so a CANCEL now
	 * flags the saving loader.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		final boolean problem = (thePlaylist == null || 
				filename == null || "".equals(filename));
		if (!problem) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(thePlaylist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					// Reached only if save throws nothing; the SAVED broadcast carries the
					// filename.
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}	
	}	
	
	/**
	 * Updates the in-memory status and the persisted copy together, so readStatus callers and
	 * broadcastError report the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(Radio83225_PlaylistManager.PREF_STATUS, status); 
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio83225_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio83225_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {

		final SharedPreferences prefs = 
				this.getSharedPreferences(Radio83225_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns, unlike apply.
				edit.commit();
			}
		}	 	    	        	    	
	}		
	
	/**
	 * The status extra is the current field value, set by the caller just beforehand; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio83225_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Radio83225_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Radio83225_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio83225_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

}
