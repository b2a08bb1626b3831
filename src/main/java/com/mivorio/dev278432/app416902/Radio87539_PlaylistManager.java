/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Every step writes a PlaylistStatus
 * both to a field and to private shared preferences, so the static status queries let other
 * components poll progress without binding, and error broadcasts carry whichever status was
 * written last. A loaded or expanded playlist is kept in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist, and expansion works on whatever that field holds, so
 * a load or a set must come first. Cancel requests skip the queue: onStartCommand flags the
 * running loader or expander and stops the service.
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

public class Radio87539_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status; readStatus and writeStatus both open it by
     * this name, which is how the static queries see what the worker thread wrote.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

	/**
	 * Actions handled by onHandleIntent, except CANCEL, which takes effect earlier in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.action.SAVE";
	
	/**
	 * Result actions sent only through the local broadcast manager, so only receivers in this
	 * process get them; LOADED and EXPANDED carry the playlist id, while NOT_LOADED and ERROR
	 * carry the status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every send
	 * below finds it set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single service instance; an expand request started after
	 * the service has stopped and been recreated still finds the last loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Both are volatile because onStartCommand and onDestroy, on the main thread, cancel whatever
	 * object the worker thread last assigned here.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when a load intent has no max-age
     * extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name given here becomes the name of the IntentService worker thread.
	 */
	public Radio87539_PlaylistManager() {
		super("Radio87539_PlaylistManager");
	}
	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio87539_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the read succeeded, was not cancelled and is fresh enough;
     * every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename,
    		long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
    		try {
    			// The clock is read before loading, so the age counts from when the request began
    			// rather than from when the read finished.
    			long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: max age 86,400,000 and a timestamp 90,000,000 ms before now gives
					// STALE and a null result.
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, ahead of the LOADED broadcast that
						// onHandleIntent sends.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN marks "no exception". If the read is cancelled or fails without throwing,
			// nothing is written here and the status set above stays.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				updateStatus(errorStatus);
			}
    	}
    	return playlist;
    }

    /**
     * Reads the last status written by writeStatus; the stored string comes from name(), so
     * valueOf maps it back to the same constant. With no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	String statusName;
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS)) {
    		statusName = prefs.getString(PREFS_STATUS,
    				PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    /**
     * Builds the preferences name with a trailing dot by string and char concatenation.
     */
    public static String getPrefix() {
    	return PREFS_NAME + '.';
    }
    
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio87539_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING without touching storage.
	 * Otherwise the outcome is SAVED plus a SAVED broadcast, or ERROR_SAVING plus an error
	 * broadcast when save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so cancel and onDestroy now see the saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}

	/**
	 * The field and the preferences are always updated together, so the instance view and the
	 * static readers agree.
	 */
	private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus(PREFS_STATUS, this.status);
    }
    
	private void sendPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is read from the field, so callers must run updateStatus before this to report
	 * the right error; null filename or id extras are simply left out.
	 */
	private void sendError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * All three queries read only the persisted status, so they work from any ContextWrapper
     * without a reference to a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, the loader field holds the one writing the file in savePlaylist and is left
     * untouched; a pending or running load or expansion is cancelled before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING
        		&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so load, expand and save
     * never overlap inside one service instance.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before any check, so isLoadingOrExpanding reports true even
            	// if the request then fails at once.
            	updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                		DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename fails the request before any read is tried.
                if (filename == null || "".equals(filename)) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Have we been cancelled?
                if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
                } else {
                    if (playlist != null) {
                    	if (playlist != null) {
                        	Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                    	}
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion reads only the static current playlist, never a file, so a load or
            	// setCurrentPlaylist has to happen first.
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	boolean save = false;
            	String filename = null;
            	if (playlist != null) {
            		final String playlistId = playlist.id;

            		// Each extra must name a string-array resource; a missing extra gives 0. The
            		// four arrays are passed together to expand.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename turns saving off whatever the flag says; a null filename
            		// keeps the flag, and savePlaylist then reports ERROR_SAVING.
            		if ("".equals(filename)) {
            			save = false;
            		} else {
            			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
            		
            		// A cancel that arrived before this point stops expansion before any resources
            		// are read.
            		if (cancelled) {
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
            		} else if (playlist != null) {
                    	Resources resources = getResources();
                    	if (resources != null) {
                            // The expander goes in the field before the long expand call, so a
                            // cancel from onStartCommand can reach it while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String fileUrls[] = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's id, title,
                                // description, author, image and category; only the tracks come
                                // from the resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                    	}
            		}

            		// Checks for a cancel that arrived during expand; the partly built playlist is
            		// then dropped and the current playlist stays as it was.
            		if (expander != null && expander.isCancelled()) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    	return;
            		} else {
            			if (expandedPlaylist != null) {
            				updateStatus(PlaylistStatus.EXPANDED);
            	            // Order: AudioService first, then the static playlist is replaced,
            	            // then the broadcast, so receivers read the expanded version.
            	            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
	                        	final Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            currentPlaylist = expandedPlaylist;
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                            broadcastManager.sendBroadcast(broadcast);
                            }
	                        // The save runs after the EXPANDED broadcast, so the persisted status
	                        // then moves from EXPANDED on to SAVING and then SAVED or
	                        // ERROR_SAVING.
	                        if (save) {
	                            savePlaylist(expandedPlaylist, filename);
	                        }
		                } else {
			            	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		                    sendError(null, playlistId);
		                }
            		}
                } else {
                	// With no current playlist, the error broadcast carries neither a filename nor
                	// a playlist id.
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever the static playlist holds when the request is reached; a null
            	// playlist ends in ERROR_SAVING.
            	updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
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

        // The cancel intent is still queued here, and onHandleIntent does nothing with it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
