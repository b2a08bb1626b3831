/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a fuller playlist from four string-array resources, and SAVE writes the current playlist
 * to a file. A CANCEL intent is handled earlier, in onStartCommand on the main thread, by flagging
 * the running loader or expander. The static currentPlaylist carries results from one action to
 * the next: a LOAD feeds EXPAND, and EXPAND feeds SAVE. Each step records a PlaylistStatus both in
 * a field and in SharedPreferences, so other components can poll it through the static helpers.
 * Outcomes go out as local broadcasts.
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

public class Shoutcastradio_1621963724_8e82ba6249_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist; it is replaced only after a LOAD or EXPAND that succeeds and is not
   * cancelled.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared in this class; it is checked after a
   * load and before an expand.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The expander and loader fields are volatile because the worker thread writes them while
   * onStartCommand and onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value persisted by updateStatus; broadcastError and PLAYLIST_NOT_LOADED read
   * it to report why a step ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Shoutcastradio_1621963724_8e82ba6249_PlaylistManager()
  {
    // IntentService uses this string to name its worker thread.
    super("Shoutcastradio_1621963724_8e82ba6249_PlaylistManager");
  }
  
  static Intent buildLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.action.LOAD", null, paramContext, Shoutcastradio_1621963724_8e82ba6249_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
    // this extra falls back to 86400000 ms, which is 24 hours.
    localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel
   * without an exception the status stays LOADING; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // A new loader is made for each call and kept in the field so that a CANCEL or onDestroy can
    // flag it while load() is running.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // l1 becomes the file's age. For example, with a timestamp 90000000 ms in the past and a
          // max age of 86400000, the age is too large, so the file is STALE; a negative age means
          // the timestamp lies in the future.
          l1 -= this.loader.timestamp;
          // with a positive maximum age, files that are too old or dated in the future count as stale
          if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
          {
            updateStatus(PlaylistStatus.STALE);
            // localPlaylist is still null at this point, so a stale file returns null.
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before the caller checks for cancellation, so it may
          // receive a playlist that onHandleIntent later reports as CANCELLED_LOADING.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (!this.loader.isCancelled())
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      updateStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the persisted status rather than the field, so it shows the last step of any instance,
   * even after the service has stopped. It returns UNKNOWN when no status is stored. valueOf
   * throws IllegalArgumentException when the stored text names no enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      localPlaylistStatus = PlaylistStatus.valueOf(str);
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null or empty filename, or an IOException from save, ends in ERROR_SAVING plus an ERROR
   * broadcast. The loader field is replaced here, and onDestroy does not cancel it while the
   * status is SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      updateStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The status is set in the field before the broadcasts that read it. It is also persisted for
   * readStatus callers in other components.
   */
  private void updateStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    // commit() writes to disk before it returns, so readStatus sees the new value before any
    // broadcast that follows.
    Object localObject = getSharedPreferences("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager", Context.MODE_PRIVATE);
    if (localObject != null)
    {
      localObject = ((SharedPreferences)localObject).edit();
      if (localObject != null)
      {
        ((SharedPreferences.Editor)localObject).putString(paramString, paramPlaylistStatus.name());
        ((SharedPreferences.Editor)localObject).commit();
      }
    }
  }
  
  /**
   * Always carries the current status name. Filename and playlist id are added only when non-null,
   * so receivers must treat both as optional.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    // isExpanding and the two helpers below give a snapshot of the stored status only; the value
    // can change right after they return.
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // This must run before onHandleIntent, because every broadcast path uses broadcastManager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader serving a save is left running while the status is SAVING. Otherwise a pending or
    // running loader is marked CANCELLED directly, and an active expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.action.LOAD".equals(str1))
    {
      // LOADING is stored before the filename is validated, so pollers see it even when the
      // request fails right away.
      updateStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 == null) || ("".equals(str2)))
      {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str2, l);
      // Cancellation is checked after loading and wins over success. In that case currentPlaylist
      // keeps its old value and an ERROR broadcast with CANCELLED_LOADING is sent instead of
      // PLAYLIST_LOADED.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      Intent localIntent = new Intent();
      if (localPlaylist != null)
      {
        localIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The new playlist becomes current before the broadcast goes out, so receivers that call
        // getCurrentPlaylist get the loaded one.
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", str2);
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
      localIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
      localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", str2);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.action.EXPAND".equals(str1))
    {
      updateStatus(PlaylistStatus.EXPANDING);
      // EXPAND works only on a playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist;
      // with none, it fails at once with ERROR_EXPANDING.
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist == null)
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The source id is kept so that error broadcasts can name the playlist even when expansion
      // produces nothing.
      String str3 = localPlaylist.id;
      int n = 0;
      int i = paramIntent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
      // For example, a null FILENAME gives "".equals(null) == false, so saving is still requested;
      // savePlaylist then rejects the null name with ERROR_SAVING.
      if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        n = 1;
      }
      Playlist localExpandedPlaylist = null;
      if (this.cancelled)
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
          if (this.expander != null)
          {
            // Each extra must name an existing string-array resource. A missing extra defaults to
            // 0, and getStringArray throws Resources.NotFoundException for an id that does not
            // exist.
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.author = localPlaylist.author;
            localExpander.imageUrl = localPlaylist.imageUrl;
            localExpander.category = localPlaylist.category;
            localExpander.description = localPlaylist.description;
            localExpandedPlaylist = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // An expander cancelled during expand() is reported as CANCELLED_EXPANDING before the
      // null-result check, so a cancel is not shown as ERROR_EXPANDING.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if (localExpandedPlaylist == null)
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      updateStatus(PlaylistStatus.EXPANDED);
      // AudioService gets the expanded playlist.
      AudioService.onPlaylistExpanded(localExpandedPlaylist);
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // currentPlaylist becomes the expanded playlist before the PLAYLIST_EXPANDED broadcast, and
      // a later SAVE action writes this expanded version.
      currentPlaylist = localExpandedPlaylist;
      localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
      this.broadcastManager.sendBroadcast(localIntent);
      // The save runs after the EXPANDED broadcast, so the stored status moves on from EXPANDED to
      // SAVED or ERROR_SAVING.
      if (n != 0) {
        savePlaylist(localExpandedPlaylist, str2);
      }
      return;
    }
    if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.action.SAVE".equals(str1))
    {
      // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING with the filename
      // it was given.
      updateStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    "com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.action.CANCEL".equals(str1);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      // onStartCommand runs on the main thread as soon as an intent arrives, while onHandleIntent
      // may be busy with an earlier job, so CANCEL takes effect without waiting in the queue.
      if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621963724_8e82ba6249.PlaylistManager.action.CANCEL".equals(str))
      {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed to IntentService and queued, where onHandleIntent performs
    // no action for it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
