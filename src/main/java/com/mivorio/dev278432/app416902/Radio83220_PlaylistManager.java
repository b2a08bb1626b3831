/*
 * An IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread,
 * while a CANCEL intent is acted on at once in onStartCommand on the main thread. LOAD reads a
 * file into the static current playlist. EXPAND builds a larger playlist from string-array
 * resources on top of that current playlist and can save it afterwards. SAVE writes the current
 * playlist to a file. Each step writes its status to a field and to shared preferences, so the
 * static query methods work without a service instance.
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

/*
* Loads, expands and saves playlists in the background and reports the results through local broadcasts.
* The current status is also kept in shared preferences so that other components can query it.
*/
public class Radio83220_PlaylistManager extends IntentService {
  /**
   * Held in a static field, so it outlives each service instance and is the hand-off between a
   * LOAD and a later EXPAND or SAVE.
   */
  private static Playlist __currentPlaylist;
  
  /**
   * The worker thread writes these volatile fields and the main thread reads them in
   * onStartCommand and onDestroy, so a cancel can reach work already under way.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, by a CANCEL intent, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio83220_PlaylistManager() {
    super("Radio83220_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
    Intent msgIntent = new Intent("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.LOAD", null, context, Radio83220_PlaylistManager.class);
    msgIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
    // No maximum age, so a stored playlist is never treated as stale
    long maxAgeMillisecs = 0;
    msgIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    return msgIntent;
  }
  
  /**
   * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancel
   * without an exception sets no status here, so the caller's LOADING stays; a failure sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The start time is taken before the load, so the age is measured against when this
        // request began.
        final long startTimestamp = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: the loader's timestamp is 5000 ms before the start and the max age is 3000,
          // so the playlist is STALE. A timestamp later than the start gives a negative age, which
          // is STALE too.
          final long playlistAgeMillisecs = startTimestamp - loader.timestamp;
          if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 
            && playlistAgeMillisecs <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before onHandleIntent broadcasts the result.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the same preferences file and key that saveStatus writes. Without the key it reports
    // UNKNOWN. A stored name that matches no enum constant makes valueOf throw.
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Every action and broadcast name used here starts with this prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist value) {
    __currentPlaylist = value;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist, a null file name or an empty file name skips the save and falls through to
    // ERROR_SAVING.
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
          // Returning here keeps the error status and broadcast below for failures only.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus value) {
    this.status = value;
    // The field feeds the extras of later broadcasts, and the stored copy feeds the static
    // queries.
    saveStatus("STATUS", value);
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows it.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, which tells the receiver which kind of failure or cancel
    // happened.
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return __currentPlaylist;
  }
  
  /**
   * The following queries read the stored status rather than the field, so they reflect the last
   * status written by any instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper); 
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper); 
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While a save is running, the loader is left alone. Otherwise a running loader is marked
    // CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.LOAD".equals(action)) {
        // Load action
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
        // An intent without this extra falls back to a 24-hour limit. Zero or less turns the age
        // check off.
        long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName != null && !"".equals(fileName)) {
          // Load the playlist
          Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
          // This check runs before the null check, because a cancelled load also returns null. The
          // expander field may still hold one from an earlier EXPAND on this instance.
          if (cancelled || (loader != null && loader.isCancelled()) 
            || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null) {
            // Broadcast the not loaded status
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcast);
          }
          else {
            // Broadcast the result
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending, so receivers that call getCurrentPlaylist get the new
              // playlist.
              setCurrentPlaylist(playlist);
              broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", fileName);
              // The loaded-playlist broadcast carries both the file name and the playlist id.
              broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
        else {
          // A null or empty file name ends here without any load being tried.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.EXPAND".equals(action)) {
        // Expand action
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs an earlier LOAD or EXPAND to have set the current playlist. Without one it
        // ends with ERROR_EXPANDING and an error broadcast that has no id.
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          String playlistId = playlist.id;
          // A missing resource-id extra gives 0, and getStringArray throws
          // Resources.NotFoundException for an id that names no resource.
          int filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
          // A null file name still lets this be true, and the save then fails with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // A CANCEL that arrived before this point stops the expand before any resources are
          // read.
          if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in the field so that CANCEL or onDestroy can cancel it while expand runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Initialise selected fields of the expander with settings from the current playlist that has already been loaded
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.category = playlist.category;
                // The four arrays are passed in this order, and build turns the expanded result
                // into a Playlist.
                expandedPlaylist = expander.
                  expand(
                    files,
                    titles,
                    descriptions,
                    trackTypes
                  ).
                  build();
              }
            }
          }
          // Checked first because a cancel can leave a result behind, and a cancel has to be
          // reported as a cancel.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            // Broadcast the expanded status
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the current playlist means a later SAVE or EXPAND works on the expanded
              // version.
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the expanded broadcast, so a failed save sends ERROR with
            // ERROR_SAVING after receivers already got PLAYLIST_EXPANDED.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.SAVE".equals(action)) {
        // Save action
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
        // Saves whatever the static field holds. If it is null, the result is ERROR_SAVING and an
        // ERROR broadcast with the file name.
        savePlaylist(__currentPlaylist, fileName);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is handled here because this code runs on the main thread at once, while
      // onHandleIntent may be busy with earlier work.
      if ("com.mivorio.dev278432.app416902.Radio83220.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which cancels a running loader or expander again.
        stopSelf();
      }
    }
    // CANCEL is also passed on and queued. onHandleIntent matches no action for it and does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
}
