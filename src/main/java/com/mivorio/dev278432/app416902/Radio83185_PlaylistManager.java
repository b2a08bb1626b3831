/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request intent at a
 * time, and reports each outcome by local broadcast. Each step records a status both in a volatile
 * field and in private shared preferences, so the static helpers can read progress from any
 * ContextWrapper without a service instance. Loads and expansions store their result in a static
 * field shared by all instances; expand and save read that field, so without an earlier load,
 * expand or setCurrentPlaylist they end in an error status. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service; onHandleIntent checks those flags once the work returns.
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

public class Radio83185_PlaylistManager extends IntentService{ 
	/**
	 * Action and broadcast names share this prefix, which getActionPrefix exposes to receivers;
	 * the extra keys below use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app416902.Radio83185.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	/**
	 * Shared-preferences key that setStatus writes the enum name under and getStatus reads back.
	 */
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and static callers can read it; it is
	 * written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, so volatile makes each write visible across the two threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	/**
	 * Set only in onStartCommand and never cleared, so any later load or expand handled by this
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

    public Radio83185_PlaylistManager(){
        // The IntentService name is given to its worker thread.
        super("Radio83185_PlaylistManager");
    }
    
    /**
     * The intent still has to be passed to startService; without the max-age extra, onHandleIntent
     * would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename){
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio83185_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only the
	 * FRESH path notifies AudioService. A cancelled open sets no status here, so the caller's
	 * LOADING remains; a failed open sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;		
		// Stored in the field rather than a local so a cancel or onDestroy on the main thread can
		// mark this loader cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null){
			PlaylistStatus errorStatus;
			try{
				// The time is taken before reading, so the time spent reading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && playlistLoader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
					// With the one-day default, a timestamp 1000 ms before now gives age 1000,
					// which is FRESH; a timestamp ahead of now gives a negative age, which counts
					// as STALE unless the maximum is 0 or less.
					long ageMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)){
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}else{
						setStatus(PlaylistStatus.STALE);
					}				
				}				
			}catch (FileNotFoundException fnf){
				// This catch must precede the IOException one because FileNotFoundException is a
				// subclass; reversed, a missing file would be reported as ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			}catch (IOException ioe){
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)){
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
    
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		boolean error = false;
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)){			
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null){
				try{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}catch (IOException ioe){
					error = true;
					ioe.printStackTrace();
				}
			}
		}else{
			error = true;
		}
		
		// setStatus has to run before broadcastError, because the error broadcast copies the
		// status field into its extra.
		if (error){
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, static readers of the preferences already
	 * see the new status.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(STATUS, this.status);
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The broadcast stays inside the app process through LocalBroadcastManager.
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83185.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null){		
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, status.name());
				editor.commit();
			}
		}	
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause, such as CANCELLED_LOADING or ERROR_SAVING, only from this
		// status extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding and isSavingOrExpanding, this checks only the last status written to
	 * preferences, not whether a worker is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
			loadingOrExpanding = true;
		}    
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
			savingOrExpanding = true;
		}    
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast helper can rely on
		// broadcastManager being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A running save is left alone, so the file write can finish; a pending or running load is
		// marked cancelled through its state field.
		if (status != PlaylistStatus.SAVING){
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())){
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
			playlistExpander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so even an empty-filename request goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS , 86400000L);
				if (filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any of the three flags turns the result into
					// CANCELLED_LOADING, even when loadPlaylist already returned a playlist and
					// passed it to AudioService.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())){
						if (playlist != null){
							broadcastPlaylistLoaded(playlist, filename);
						}else{
							// The status sent here is NOT_FOUND, STALE or ERROR_LOADING, whichever
							// loadPlaylist set.
							broadcastPlaylistNotLoaded(filename);
						}
					}else{
						setStatus(PlaylistStatus.CANCELLED_LOADING);			
						broadcastError(filename, null);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once, so a change to it during expansion does not swap
				// the source playlist.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null){
					String playlistId = sourcePlaylist.id;
					// A missing resource extra leaves id 0, and Resources.getStringArray throws
					// NotFoundException for it.
					int fileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so saving can be requested with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (!cancelled){
						if (sourcePlaylist != null){
							Resources resources = getResources();
							if (resources != null){
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);						
								if (playlistExpander != null){
									String[] files = resources.getStringArray(fileId);
									String[] titles = resources.getStringArray(titleId);
									String[] descriptions = resources.getStringArray(descriptionId);
									String[] trackTypes = resources.getStringArray(trackTypeId);
									// The expander constructor takes only id and title, so the
									// remaining metadata is copied over from the source.
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.category = sourcePlaylist.category;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}else{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						broadcastError(null, sourcePlaylist.id);		
						return;
					}

					// Catches a cancel that arrived from onStartCommand or onDestroy while expand
					// was running.
					if (playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
						broadcastError(null, playlistId);		
						return;
					}

					if (playlist != null){				
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// broadcastPlaylistExpanded then makes the expanded result the current
						// playlist.
						AudioService.onPlaylistExpanded(playlist);					
						broadcastPlaylistExpanded(playlist);				
						// The save runs only after the expanded broadcast, so receivers learn
						// about the expansion even if the save fails.
						if (saveAfterExpanding){
							savePlaylist(playlist, filename);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here even for invalid input; savePlaylist then sets SAVING again
				// or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist toSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, filename);
			}else if (ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename){
        if (playlist != null){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before sending, so a receiver that calls
            // getCurrentPlaylist sees this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);            
        }
	}

	private void broadcastPlaylistExpanded(Playlist playlist){
        if (playlist != null){
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as in broadcastPlaylistLoaded: current playlist first, then the
			// broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);            
        }      
	}

	private void broadcastPlaylistNotLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);            
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null){
					playlistExpander.cancel();
				}				

				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
