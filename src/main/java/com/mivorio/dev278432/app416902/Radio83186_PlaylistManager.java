/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status persisted in shared preferences. A load reads
 * a playlist file, checks its age, and keeps the result in a static field. A later expand reads
 * that field, builds a larger playlist from four string-array resources, and can save it. Each
 * step goes through setStatus, which records the state both in a field and in preferences, so the
 * static query methods can read it from another component's context. A cancel intent is acted on
 * at once in onStartCommand, while the worker checks shared volatile flags after its long calls
 * return.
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

public class Radio83186_PlaylistManager extends IntentService
{
  public Radio83186_PlaylistManager()
  {
    super("Radio83186_PlaylistManager");
  }

  /**
   * Builds the intent that starts a load of the named file; onHandleIntent reads both extras back.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio83186_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check in loadPlaylist, so a load started with this
    // intent accepts a file of any age.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist only when the load succeeds and the file is fresh enough; in every
   * other case it returns null and leaves the reason in the status, which onHandleIntent then
   * broadcasts.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The start time is taken before the load, so the age is measured from when loading began
        // rather than when it ended.
        long start = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled load sets no status here, so the status stays LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          // For example, with maxAge 86,400,000 and a timestamp 100,000,000 ms before start, age
          // is 100,000,000, which exceeds maxAge and gives STALE; a negative age, a timestamp
          // after start, is also STALE.
          long age = start - playlistLoader.timestamp;
          // a non-positive maxAge accepts a playlist of any age
          if ((maxAge > 0) && ((0 > age) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent sends the
            // success broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (!playlistLoader.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status so any context can query it, falling back to UNKNOWN when nothing
   * has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(KEY_STATUS))
    {
      String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf needs the stored string to match an enum constant name exactly; setStatus always
      // stores name(), which keeps them in step.
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  public static String getPrefsName()
  {
    return "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast;
   * otherwise it saves through a loader and reports SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader is kept in the shared field, so onDestroy can see that a save is in progress;
      // it skips cancelling while the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
      {
        return;
      }
      else
      {
        try
        {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Every state change goes through here so the field, which broadcasts read, and the preference,
   * which the static queries read, stay equal.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatusPref(KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status field, so callers set the specific error status
   * before calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The fields below are volatile because onStartCommand and onDestroy run on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only in onStartCommand and cleared nowhere here, so once set, every later load or expand
   * handled by this instance takes its cancelled branch.
   */
  private volatile boolean cancelled;

  /**
   * Static, so a playlist loaded by one intent remains available to later expand and save intents
   * and to getLoadedPlaylist callers.
   */
  private static Playlist loadedPlaylist;

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return (getStatus(cw) == PlaylistStatus.EXPANDING);
  }

  /**
   * Compares against the persisted status, so it reflects the last state written even when no
   * service instance is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    boolean isLoading = (status == PlaylistStatus.LOADING);
    boolean isExpanding = (status == PlaylistStatus.EXPANDING);
    return isLoading || isExpanding;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager is created here, before any intent is handled; every broadcast method
    // depends on it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks an active or pending load as cancelled when the service is torn down, but leaves the
    // loader alone while saving so a write is not flagged mid-way.
    if ((status != PlaylistStatus.SAVING) && ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())))
    {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted before the filename is checked, so observers see the request even
        // if it fails right away.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the max age defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60 * 60 * 1000);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the blocking load returns; any of the three flags turns
          // the result into CANCELLED_LOADING, even if a playlist came back.
          if (cancelled ||
              ((playlistLoader != null) && playlistLoader.isCancelled()) ||
              ((playlistExpander != null) && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the status name in
            // the broadcast tells receivers which one.
            if (playlist == null)
            {
              Intent sendingIntent = new Intent();
              sendingIntent.setAction(BROADCAST_LOAD_FAILED);
              sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
              sendingIntent.putExtra(EXTRA_STATUS, status.name());
              sendingIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(sendingIntent);
            }
            else
            {
              if (playlist != null)
              {
                Intent sendingIntent = new Intent();
                sendingIntent.setAction(BROADCAST_LOAD_SUCCEED);
                sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is stored before the broadcast, so a receiver that calls
                // getLoadedPlaylist gets the new one.
                setLoadedPlaylist(playlist);
                sendingIntent.putExtra(EXTRA_FILENAME, filename);
                sendingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(sendingIntent);
              }
            }
          }
        }
      }
      else
      {
        if (ACTION_EXPAND.equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // Expansion always starts from the last playlist stored by a load or an earlier expand;
          // with none stored it fails with ERROR_EXPANDING.
          Playlist playlist = loadedPlaylist;
          if (playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
          else
          {
            final String playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is missing, and all four are passed to
            // getStringArray, so callers must supply every one.
            final int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // The save flag is read only when the filename is not empty; a null filename still
            // reads it, and savePlaylist then rejects the name with ERROR_SAVING.
            if (!"".equals(filename))
            {
              save = intent.getBooleanExtra(EXTRA_SAVE, false);
            }
            Playlist expanded = null;
            // An earlier cancel ends the expand before any resources are read, reporting the
            // playlist id in the error broadcast.
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              return;
            }
            else
            {
              if (playlist != null)
              {
                Resources resources = getResources();
                if (resources != null)
                {
                  // The expander is stored in the shared field before the long expand call, so a
                  // cancel arriving meanwhile can reach it.
                  playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  if (playlistExpander != null)
                  {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.category = playlist.category;
                    playlistExpander.author = playlist.author;
                    playlistExpander.description = playlist.description;
                    playlistExpander.source = playlist.source;
                    expanded = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                  .build();
                  }
                }
              }
            }
            // A cancel during expand is checked before the result is used, so a built playlist is
            // dropped and CANCELLED_EXPANDING is reported.
            if ((playlistExpander != null) && playlistExpander.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else
            {
              if (expanded != null)
              {
                // EXPANDED is set before AudioService is notified and before any save, which then
                // moves the status on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null)
                {
                  Intent sendingIntent = new Intent();
                  sendingIntent.setAction(BROADCAST_EXPAND_SUCCEED);
                  sendingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the loaded one, so a later save intent writes
                  // the expanded version.
                  setLoadedPlaylist(expanded);
                  sendingIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                  broadcastManager.sendBroadcast(sendingIntent);
                }
                if (save)
                {
                  savePlaylist(expanded, filename);
                }
              }
              else
              {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
              }
            }
          }
        }
        else
        {
          if (ACTION_SAVE.equals(action))
          {
            // Saving uses the static loaded playlist with the filename from the intent;
            // savePlaylist performs all validation.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
          }
          else
          {
            // Cancel intents still reach this queue through super.onStartCommand, and are ignored
            // here because onStartCommand already acted on them.
            if (ACTION_CANCEL.equals(action))
            {
              // cancelling is handled in onStartCommand
            }
          }
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
    // effect while the worker is still busy with an earlier intent.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        // Asks the service to stop, which leads to onDestroy once the service shuts down.
        stopSelf();
      }
    }
    // Every intent, cancel included, is handed to the superclass, which queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.action.LOAD";

  private static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.action.SAVE";

  static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.action.EXPAND";
  static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.action.CANCEL";

  static final String EXTRA_FILENAME = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME";

  static final String EXTRA_MAX_AGE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS";

  static final String EXTRA_FILES = "com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES = "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_SAVE = "com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String BROADCAST_ERROR = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.ERROR";

  static final String BROADCAST_LOAD_FAILED = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_LOAD_SUCCEED = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_LOADED";

  static final String BROADCAST_EXPAND_SUCCEED = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_SAVED";

  static final String EXTRA_STATUS = "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS";

  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Name of the shared preferences file that holds the persisted status under KEY_STATUS.
   */
  static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager";

  static final String KEY_STATUS = "STATUS";
}
