/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread, choosing the work by the action name built from a shared prefix. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through readStatus and the isLoading, isExpanding and isSaving helpers without binding
 * to the service. The working playlist sits in a static field shared across service instances: a
 * fresh load or a successful expand replaces it, hands it to AudioService and announces it through
 * LocalBroadcastManager with the filename, playlist id or status as extras. A CANCEL intent acts
 * in onStartCommand on the main thread while earlier work may still be running. It sets a flag and
 * cancels the live loader or expander, and onHandleIntent checks those afterwards to report
 * CANCELLED_LOADING or CANCELLED_EXPANDING.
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

public class Radio83241_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
   * receivers can match names such as prefix + "broadcast.ERROR".
   */
  private final static String ACTION_PREFIX =
      "com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.";
  private final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  /**
   * Static so the playlist outlives a single service instance, which ends once its queue empties;
   * later EXPAND and SAVE intents read it from here.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are written on the main thread by onStartCommand and onDestroy and read on the
   * worker thread, hence volatile. Once cancelled is set it stays set for this instance, so a LOAD
   * or EXPAND handled later by the same instance also ends as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Starts as UNKNOWN for each instance, while the persisted preference value may still hold
   * whatever an earlier instance wrote.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  public Radio83241_PlaylistManager() {
    super("Radio83241_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as accepting a
   * playlist of any age. An intent without that extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(
        ACTION_PREFIX + "action.LOAD",
        null,
        context,
        Radio83241_PlaylistManager.class);
    loadIntent.putExtra(
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
        filename);
    loadIntent.putExtra(
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return loadIntent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING also counts as busy for isLoading and isSaving, since an expand may end in a save.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if the
   * stored string is not a constant name, so writeStatus must keep writing enum names under this
   * same preferences file.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.mivorio.dev278432.app416902.Radio83241.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast below goes through this app-local manager, so it reaches only receivers
    // registered in this process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not cancelled
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // The expander is cancelled whatever the status, but only while it is pending or running.
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // A null intent does nothing.
    if (intent != null) {
      final String action = intent.getAction();
      if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
        // Load playlist
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
        // The 86400000 ms (24 hour) default applies only when the extra is absent;
        // createLoadIntent always supplies 0.
        final long playlistMaxAgeMillis =
            intent.getLongExtra(
                "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        // Both a null and an empty filename end here. The ERROR broadcast then carries only
        // STATUS, since broadcastError drops null extras.
        if ((filename == null) || ("".equals(filename))) {
          // No filename provided
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist localPlaylist = loadPlaylist(filename, playlistMaxAgeMillis);
          // Cancellation is checked only after the load returns, so a cancel during loading still
          // lets the load finish but discards its result.
          if ((cancelled) ||
              ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else {
            if (localPlaylist != null) {
              // Playlist successfully loaded
              if (localPlaylist != null) {
                // Broadcast that playlist was loaded
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status stays FRESH as set by loadPlaylist, and the static playlist is
                // replaced only on this success path.
                currentPlaylist = localPlaylist;
                loadedIntent.putExtra(
                    "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                    filename);
                loadedIntent.putExtra(
                    "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID",
                    localPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            } else {
              // Broadcast error
              Intent errorIntent = new Intent();
              // STATUS here may be STALE, NOT_FOUND or ERROR_LOADING.
              errorIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This is the status loadPlaylist left. For example, a file older than the max age
              // gives STALE.
              errorIntent.putExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS",
                  status.name());
              errorIntent.putExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                  filename);
              broadcastManager.sendBroadcast(errorIntent);
            }
          }
        }
      } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
        // Expand playlist
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot is taken once so the whole run works on one playlist, even if
        // setCurrentPlaylist replaces the static field meanwhile.
        Playlist playlistToExpand = currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        if (playlistToExpand != null) {
          playlistId = playlistToExpand.id;
          // Callers must supply all four string-array ids, because the default 0 names no
          // resource.
          final int filesResId =
              intent.getIntExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                  0);
          final int titlesResId =
              intent.getIntExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          final int descriptionsResId =
              intent.getIntExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
          final int trackTypesResId =
              intent.getIntExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);

          final String filename =
              intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");

          // Only an empty filename disables saving. If the extra is missing, filename is null,
          // !"".equals(null) is true, and the save is attempted. savePlaylist then reports
          // ERROR_SAVING with a null filename.
          final boolean saveAfterLoading =
              (!"".equals(filename)) && intent.getBooleanExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);

          // This is true only if a CANCEL reached onStartCommand before this point. The early
          // return skips the expander entirely and reports the id of the playlist it would have
          // expanded.
          if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else if (playlistToExpand != null) {
            Resources res = getResources();
            if (res != null) {
              // A new expander is made for each run and kept in the volatile field so
              // onStartCommand or onDestroy can cancel it mid-expand.
              expander = new Playlist.PlaylistExpander(
                  playlistToExpand.id,
                  playlistToExpand.title);
              if (expander != null) {
                // Carry the playlist's settings over to the expanded playlist
                expander.description = playlistToExpand.description;
                expander.imageUrl = playlistToExpand.imageUrl;
                expander.author = playlistToExpand.author;
                expander.category = playlistToExpand.category;
                expandedPlaylist =
                    expander
                        .expand(
                            res.getStringArray(filesResId),
                            res.getStringArray(titlesResId),
                            res.getStringArray(descriptionsResId),
                            res.getStringArray(trackTypesResId))
                        .build();
              }
            }
          }
          // Cancellation wins over a result: if expand still returned a playlist but the expander
          // was cancelled, the run reports CANCELLED_EXPANDING and does not replace the current
          // playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // Successfully expanded playlist
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is handed the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              // Broadcast that playlist was expanded
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is replaced before the broadcast, so a receiver calling
              // getCurrentPlaylist sees the expanded playlist.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(
                  "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast in the same call. The persisted status
            // then moves on to SAVING and SAVED or ERROR_SAVING, so isExpanding no longer reports
            // true afterwards.
            if (saveAfterLoading) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Broadcast error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filepath = intent.getStringExtra(
            "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
        // Saves whatever static playlist is current. A null playlist or a missing filename ends as
        // ERROR_SAVING with an ERROR broadcast.
        savePlaylist(Radio83241_PlaylistManager.currentPlaylist, filepath);
      } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand
      }

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Set cancel flag before message is handled
    if (intent != null) {
      // This runs on the main thread as soon as CANCEL arrives, while an earlier intent may still
      // be running on the worker; handling it in onHandleIntent would only run it after that work
      // finished. stopSelf leads to onDestroy, which cancels the loader and expander again if they
      // are still active.
      if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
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
    // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the load is neither cancelled nor failed and is young enough.
   * With a max age of 86400000, a file stamped 2 hours earlier has age 7200000 and counts as
   * FRESH. A stamp in the future gives a negative age and counts as STALE, unless the max age is 0
   * or less, which accepts any age.
   */
  private Playlist loadPlaylist(String filepath, long playlistMaxAgeMillis) {
    Playlist localPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading so that the time spent reading does not add to the
        // playlist's age.
        long timestamp = System.currentTimeMillis();
        loader.load(
            this,
            filepath);
        // A cancelled load returns null and leaves the status unchanged. An interrupted one sets
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // If not cancelled or interrupted...
          final long playlistAgeMillis = timestamp - loader.timestamp;
          if ((playlistMaxAgeMillis <= 0) || ((playlistAgeMillis >= 0) &&
              (playlistAgeMillis <= playlistMaxAgeMillis))) {
            // Only a fresh playlist is built and passed to AudioService; a stale load returns
            // null.
            localPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  /**
   * Every status change goes through here so the field, used for broadcast extras, and the
   * persisted value read by other components stay equal.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  private void savePlaylist(Playlist playlistToSave, String filepath) {

    if ((playlistToSave == null) || (filepath == null) || ("".equals(filepath))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filepath, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field lets a CANCEL in onStartCommand mark this save cancelled.
      // onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlistToSave);
      if (loader == null) {
        return;
      }
      try {
        loader.save(
            this,
            filepath);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filepath);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
      }
    }
  }

  private void broadcastPlaylistSaved(String filepath) {
    // Broadcast that playlist was saved
    Intent loadedIntent = new Intent();
    loadedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra(
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
        filepath);
    broadcastManager.sendBroadcast(loadedIntent);
  }

  /**
   * Uses the same preferences file name as readStatus. commit writes synchronously, which is
   * acceptable here because this runs on the worker thread.
   */
  private void writeStatus(String keyName, PlaylistStatus value) {
    SharedPreferences prefs = this.getSharedPreferences(
        "com.mivorio.dev278432.app416902.Radio83241.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(keyName, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The ERROR broadcast always carries the current status so receivers can tell a cancel from a
   * failure. The filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filepath, String playlistId) {
    // Broadcast error
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
    if (filepath != null) {
      errorIntent.putExtra(
          "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filepath);
    }
    if (playlistId != null) {
      errorIntent.putExtra(
          "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
}
