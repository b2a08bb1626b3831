/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so static helpers such as readStatus, isLoading and isSaving can
 * report progress from any context without a service instance. A successful load or expand makes
 * its result the static currentPlaylist, which later expand and save requests read, so those need
 * a prior load or setCurrentPlaylist call. Cancel intents take effect in onStartCommand, which
 * flags the running loader or expander while the worker thread is still busy.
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

public class Radio83199_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name shares this prefix, and PREFS_NAME is derived from it, so
	 * changing it also moves the stored status to a different preferences file.
	 */
	private static final String ACTION_PREFIX     = "com.mivorio.dev278432.app416902.Radio83199.PlaylistManager.";
	private static final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";	
	private static final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys use a different prefix from the actions, without the Radio83199 segment, so
	 * senders and receivers must use these exact constants.
	 */
	private static final String EXTRA_PREFIX                  = "com.mivorio.dev278432.app416902.PlaylistManager.";
	private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Drops the trailing period, giving
	 * "com.mivorio.dev278432.app416902.Radio83199.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);  // Drop the trailing period
	/**
	 * setStatus stores the enum's name() under this key and readStatus parses it back with
	 * valueOf, so renaming a PlaylistStatus constant makes an older stored value throw
	 * IllegalArgumentException.
	 */
	private static final String PREF_STATUS = "STATUS";
    
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
     * skips the freshness check.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;  // 1 day (in milliseconds)
    
    /**
     * Static, so it outlives this service instance and can be read without one; replaced after a
     * successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel them while onHandleIntent is still using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel intent sets this, it stays true for the rest of this instance's life, so any
     * load or expand it handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio83199_PlaylistManager() {
        super("Radio83199_PlaylistManager");
    }
    
    /**
     * Sets max age to 0, so loadPlaylist skips the freshness check and accepts the file whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio83199_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
     * load leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long ageReq) {
    	Playlist playlist = null;
		PlaylistStatus statusAfterLoad = PlaylistStatus.UNKNOWN;

		// Kept in the field rather than a local variable so that onStartCommand and onDestroy can
		// mark it CANCELLED while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try
	    	{
	            boolean isExpired = true;
	            // Captured before the read, so the age compares the file's timestamp with the
	            // moment the load began.
	            long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			// if this load has been cancelled or has failed, exit quickly
	    			if (loader.hasFailed())
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			return playlist;
	    		}
	    		// An ageReq of 0 or less accepts the playlist whatever its age.
	    		if (ageReq > 0) 
	    		{
		    		// Make sure this is a fresh playlist
		            long ageMSec = now - loader.timestamp;
		            if (ageMSec >= 0 && ageMSec <= ageReq) {
		            	isExpired = false;
		            }
			    	if (isExpired) {
			            setStatus(PlaylistStatus.STALE);
			    		playlist = null;
			    		return playlist;
			    	}  
	    		}
	    		// AudioService is notified here, before onHandleIntent stores currentPlaylist and
	    		// sends the loaded broadcast.
	    		playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
	            return playlist;
	    	}
	    	catch (FileNotFoundException fex)
	    	{
	    		// FileNotFoundException is a subclass of IOException, so this clause must come
	    		// first or a missing file would be reported as ERROR_LOADING.
	    		statusAfterLoad = PlaylistStatus.NOT_FOUND;
	    	}
	    	catch (IOException iex)
	    	{
	    		iex.printStackTrace();
	    		statusAfterLoad = PlaylistStatus.ERROR_LOADING;
	    	}
	        // Reached only through one of the catch clauses.
	        setStatus(statusAfterLoad);
		}
		
		return playlist;
    }
    
    /**
     * Only reads the preferences file, so it works from any ContextWrapper. It returns UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	// Note that ctx can be the Application object
    	PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
        	String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	statusValue = PlaylistStatus.valueOf(statusName);
        }
        return statusValue;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    /**
     * Lets a caller supply the playlist that later expand and save requests use, without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, and an IOException takes the same path. PLAYLIST_SAVED
     * is sent only after save() returns normally.
     */
    private void savePlaylist(Playlist fromPlaylist, String filename) {
        if (fromPlaylist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. Because the status is SAVING at this point, onDestroy
            // leaves this loader alone.
            loader = new Playlist.PlaylistLoader(fromPlaylist);
        	if (loader == null) {
        		return;
        	}
    		try {
                loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastSaved(filename);
            	return;
    		} 
    		catch (IOException iex) {
    			iex.printStackTrace();
    		}
        }
        
        // handle failure to save/broadcast unsuccessful save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field and the stored preference always change together. commit() writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus statusValue) {
    	status = statusValue;
    	saveStatusPref(PREF_STATUS, statusValue);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The EXTRA_STATUS value is taken from the current status, so callers call setStatus first.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static boolean isExpanding(ContextWrapper ctx)
    {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a status of EXPANDING makes
     * both helpers return true.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // The broadcast helpers need this, and onCreate always runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel active loading unless saving is in progress
    	if (status != PlaylistStatus.SAVING) {
    		// A pending or running loader is marked CANCELLED through its state field, unless the
    		// status is SAVING, in which case the write is left to finish.
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	// Cancel active expanding
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoading reports true while the
                // request is handled.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; an explicit 0 disables the
                // check.
                long maxAgeMSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMSec);
                // Checked after loadPlaylist returns. A cancel flag, a cancelled loader or a
                // cancelled expander replaces whatever status loadPlaylist set with
                // CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                	if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load, so a failed or
                        // stale load keeps the previous playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding, isLoading and isSaving all report true while the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable shadows the static field of the same name; the field itself
                // is replaced only at the end, after a successful expansion.
                Playlist currentPlaylist = Radio83199_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                
                // Each id defaults to 0 when its extra is missing, and each is passed to
                // getStringArray, which throws Resources.NotFoundException for an id that does not
                // exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces shouldSave to false. A null filename still takes the
                // extra's value, and savePlaylist then records ERROR_SAVING.
                boolean shouldSave = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                Playlist playlist = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentPlaylist.id);
                	return;
                } else if (currentPlaylist == null)
                	playlist = null;
                else {
	            	Resources res = getResources();
	            	if (res == null)
	            		playlist = null;
	            	else 
	            	{
	                	// Stored in the field so that a cancel can reach it. It takes the current
	                	// playlist's id and title, and the following lines copy the rest of its
	                	// metadata so the expanded playlist keeps it.
	                	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	                	if (expander != null) 
	                	{
	                		String[] files = res.getStringArray(filesResId);
	                		String[] titles = res.getStringArray(titlesResId);
	                		String[] descriptions = res.getStringArray(descriptionsResId);
	                		String[] types = res.getStringArray(trackTypesResId);
	                		expander.description = currentPlaylist.description;
	                		expander.imageUrl = currentPlaylist.imageUrl;
	                		expander.author = currentPlaylist.author;
	                		expander.category = currentPlaylist.category;
	                    	// expand consumes the four resource arrays, and build produces the new
	                    	// Playlist.
	                    	playlist = expander.expand(files, titles, descriptions, types).build();
	                	}
	            	}
                	
                }
                
            	// Checked after expand returns, so a cancel during expansion discards the result
            	// and leaves currentPlaylist unchanged.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylistId);
                	return;
            	}
                
                if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; the static field is replaced just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the expanded playlist.
                        Radio83199_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the expanded broadcast. Its SAVING, SAVED or ERROR_SAVING
                    // status then replaces EXPANDED.
                    if (shouldSave) {
                    	savePlaylist(playlist, filename);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, currentPlaylistId);
                }                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. If none has been loaded or set, savePlaylist
                // records ERROR_SAVING and sends an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so a cancel reaches a loader or expander that the worker thread is still running.
            // The cancel intent is queued too, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
            	if (expander != null) { expander.cancel(); }
            	// Stopping leads to onDestroy, which again cancels any loader or expander still
            	// pending or running.
            	stopSelf();
            }
        }
	
		return super.onStartCommand(intent, flags, startId);
	} 
}
