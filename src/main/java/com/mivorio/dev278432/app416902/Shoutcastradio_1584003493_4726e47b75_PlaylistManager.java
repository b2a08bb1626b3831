/*
 * An IntentService that loads, expands and saves one playlist, and reports each result through
 * local broadcasts. LOAD, EXPAND and SAVE intents run one at a time on the worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it reaches a job that is already running.
 * The current playlist lives in a static field that outlives the instance: LOAD fills it, EXPAND
 * reads and replaces it (and may save), and SAVE writes it. Each status change is stored both in a
 * field and in SharedPreferences, so static helpers such as isLoading can query it from other
 * components.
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

public class Shoutcastradio_1584003493_4726e47b75_PlaylistManager extends IntentService
{
  /**
   * Last status set on this instance. Error and not-loaded broadcasts send its name, so setStatus
   * must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced for each load or save. Main-thread code cancels through it while the worker uses it,
   * hence volatile.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by CANCEL and never cleared here. onHandleIntent checks it after loading and before
   * expanding.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist survives the service stopping and is shared with getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist sharedPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Shoutcastradio_1584003493_4726e47b75_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Shoutcastradio_1584003493_4726e47b75_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running loader is marked cancelled, except while status is SAVING. In that
    // state the loader is the one savePlaylist writes with.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A queued CANCEL would only run after the current job, so it is handled here instead. It sets
    // the flag, signals the loader and expander, and asks the service to stop.
    if ((intent != null) && ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // Every intent, CANCEL included, is still queued for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
      // The default max age is 86400000 ms, one day. createLoadIntent passes 0, which turns off
      // the age check in loadPlaylist.
      long maxAge = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A missing or empty filename fails at once with ERROR_LOADING. The error broadcast leaves
      // out the filename when it is null.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked only after loadPlaylist returns, so a CANCEL during a load sends
      // an error broadcast with CANCELLED_LOADING instead of a loaded or not-loaded result.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory("android.intent.category.DEFAULT");
      // The playlist is published in the static field before the broadcast, so receivers can fetch
      // it with getCurrentPlaylist and match the PLAYLIST_ID extra.
      sharedPlaylist = playlist;
      loadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
      loadedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcaster.sendBroadcast(loadedIntent);
      return;
    }
    if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever the static field holds, set by an earlier LOAD, EXPAND or
      // setCurrentPlaylist.
      Playlist currentPlaylist = sharedPlaylist;
      if (currentPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = currentPlaylist.id;
      boolean saveAfterExpanding = false;
      // Each of these extras names a string-array resource. They are passed to expand in the order
      // files, titles, descriptions, trackTypes.
      int filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
      // A save needs SAVE_AFTER_EXPANDING true and a filename that isn't empty. A null filename
      // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      }
      else if (currentPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander starts from the current id and title. Author, image URL, description and
          // category are copied in, so the expanded playlist carries the same metadata.
          this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander expander = this.playlistExpander;
            expander.author = currentPlaylist.author;
            expander.imageUrl = currentPlaylist.imageUrl;
            expander.description = currentPlaylist.description;
            expander.category = currentPlaylist.category;
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
            expandedPlaylist = null;
        }
        else
          expandedPlaylist = null;
      }
      else
        expandedPlaylist = null;
      // Cancellation is tested before the null check, so a cancelled expansion reports
      // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is told before the broadcast is sent and before the static field is replaced.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent expandedIntent = new Intent();
      expandedIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      expandedIntent.addCategory("android.intent.category.DEFAULT");
      // From here on, getCurrentPlaylist and any later SAVE use the expanded version.
      sharedPlaylist = expandedPlaylist;
      expandedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      this.broadcaster.sendBroadcast(expandedIntent);
      // Saving runs on this same worker thread after the expanded broadcast, so listeners get
      // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, filename);
      return;
    }
    if ("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
      // Saves whatever the static field holds when this intent runs; if it is null, savePlaylist
      // reports ERROR_SAVING.
      savePlaylist(sharedPlaylist, filename);
      return;
    }
    "com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.CANCEL".equals(action);
  }

  private void broadcastSaved(String filename)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(savedIntent);
  }

  /**
   * Receivers tell failures apart by STATUS, the name of the status set just before the call. The
   * filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * Keeps the field and the persisted copy in step. commit writes synchronously, so a getStatus
   * call made afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  /**
   * Makes a new loader for each call, so a cancel reaches the current one. Returns the playlist
   * with FRESH, or null with STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that did not fail
   * returns null and leaves status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before load runs, so time spent loading doesn't count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // A positive maxAge rejects saved playlists older than that, or dated in the future.
          long age = now - this.playlistLoader.timestamp;
          // For example, with maxAge 86400000 and a playlist saved 25 hours earlier, age is
          // 90000000, which exceeds maxAge, so the status is STALE and null is returned.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified only for fresh loads, never for stale or failed ones.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  public static String getPrefsName()
  {
    return "com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.";
  }

  /**
   * Builds an explicit LOAD intent for this service. A max age of 0 skips the staleness check, so
   * any saved playlist is accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1584003493_4726e47b75_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Stores the enum constant's name, which getStatus turns back into a value with valueOf.
   */
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app416902.Shoutcastradio_1584003493_4726e47b75.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  /**
   * These helpers read the persisted status, so they report the last value written even after the
   * service has stopped. EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = getStatus(contextWrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = getStatus(contextWrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist()
  {
    return sharedPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist or a missing or empty filename gives ERROR_SAVING at once. Otherwise the
   * playlist is wrapped in a new loader held in playlistLoader, and onDestroy leaves that loader
   * alone while status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null)
      return;
    try
    {
      this.playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    }
    catch (IOException ioException)
    {
      // Any write failure ends with ERROR_SAVING and an error broadcast that carries the filename.
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
}
