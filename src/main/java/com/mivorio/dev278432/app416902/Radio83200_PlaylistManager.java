/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every step records a PlaylistStatus
 * through setStatus, both in the volatile field and in private SharedPreferences, so the static
 * readStatus, isLoading, isSaving and isExpanding helpers can answer from any component. A
 * successful load or expand stores its result in the static currentPlaylist, which EXPAND then
 * uses as its base and SAVE writes out. CANCEL is handled in onStartCommand on the main thread,
 * and onHandleIntent checks the flags it sets after the work returns.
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

public class Radio83200_PlaylistManager extends IntentService
{
  /**
   * readStatus and saveStatus spell this name out as a literal rather than using the constant, so
   * all three must stay equal.
   */
  private static final String PREFS_NAME = "com.mivorio.dev278432.app416902.Radio83200.PlaylistManager";
  
  private static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.action.LOAD";
  
  private static final String ACTION_SAVE = "com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.action.SAVE";
  
  private static final String ACTION_EXPAND = "com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.action.EXPAND";
  
  private static final String ACTION_CANCEL = "com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.action.CANCEL";
  
  /**
   * Volatile because it is written on the worker thread and read by onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
   * instance ends in a cancelled status; SAVE does not check it.
   */
  private volatile boolean cancelled;
  
  /**
   * Holds the most recent loader, replaced on each load and each save, so onStartCommand and
   * onDestroy can cancel whichever one is active.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so the playlist outlives this service instance; it is set by a successful load, by a
   * successful expand and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public Radio83200_PlaylistManager()
  {
    super("Radio83200_PlaylistManager");
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist of any age, whereas an intent
   * without this extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio83200_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when the load neither failed nor was cancelled and its age is within
   * the limit; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        long timestamp = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled load returns null and leaves the status as the caller set it.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, with maxAgeMillis 86400000 and a saved timestamp 90000000 ms before the
          // start of the load, age is 90000000, which is over the limit, so the status becomes
          // STALE; a negative age, meaning the saved timestamp is after now, is STALE too.
          long age = timestamp - this.loader.timestamp;
          // A non-positive maximum age accepts any saved playlist
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation, so it may
            // already hold a playlist that onHandleIntent then reports as CANCELLED_LOADING.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if (!this.loader.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // This name and MODE_PRIVATE must match saveStatus, or the status written there is not found here.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // The stored string always comes from PlaylistStatus.name() in saveStatus, so valueOf finds
      // a match; any other string here would make valueOf throw IllegalArgumentException.
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  public static String getPrefsName()
  {
    return PREFS_NAME + '.';
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, ends at once in ERROR_SAVING. Otherwise the
   * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on an
   * IOException.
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
      // The loader wrapping this playlist replaces the field, so a CANCEL arriving during the save
      // reaches it.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * Every status change goes through here, so the field and the persisted value stay in step.
   */
  private void setStatus(PlaylistStatus value)
  {
    this.status = value;
    saveStatus("STATUS", value);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a readStatus from another component
        // sees the new status once setStatus has returned.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    // Reads the current status, so each caller sets the failure status before calling this method;
    // receivers tell the failures apart by this extra.
    broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
   * expand runs.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, so the broadcast methods can use it from the worker
    // thread.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader used for saving is left to finish; otherwise a pending or running loader is marked
    // cancelled, and any active expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
      // 86400000 ms is 24 × 60 × 60 × 1000, one day, used when the intent carries no max-age
      // extra.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any one of the flag, a cancelled loader or a cancelled expander turns the result into
        // CANCELLED_LOADING, even when a playlist was loaded.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist changes only on a successful, uncancelled load.
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Carries the status that loadPlaylist set, such as STALE for a playlist older than
            // the max age or NOT_FOUND for a missing file.
            broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist basePlaylist = getCurrentPlaylist();
      if (basePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String basePlaylistId = basePlaylist.id;
        // The four resource ids default to 0, which names no resource, so getStringArray throws
        // Resources.NotFoundException unless all four extras are set.
        int expandedTracksResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
        // An empty filename turns saving off, but a null filename passes this test, and
        // savePlaylist then ends in ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        // Checked before any expander is built, so a CANCEL received earlier stops the expand
        // before resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        }
        else if (basePlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            if (this.expander != null)
            {
              String[] expandedTracks = res.getStringArray(expandedTracksResId);
              String[] expandedTitles = res.getStringArray(titlesResId);
              String[] expandedDescriptions = res.getStringArray(descriptionsResId);
              String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
              // The expanded playlist keeps the base playlist's image, description, author and
              // category, since the expander is given only the id and title.
              this.expander.imageUrl = basePlaylist.imageUrl;
              this.expander.description = basePlaylist.description;
              this.expander.author = basePlaylist.author;
              this.expander.category = basePlaylist.category;
              expandedPlaylist = this.expander.expand(expandedTracks, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
            }
          }
        }
        // A cancel that arrives during expand takes priority over a playlist that was built
        // anyway.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev278432.app416902.Radio83200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the base one, so a later SAVE or EXPAND uses it.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          // Runs after the PLAYLIST_EXPANDED broadcast, so the final status becomes SAVED or
          // ERROR_SAVING rather than EXPANDED.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, basePlaylistId);
        }
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the last load or expand stored; if none has succeeded yet it is null, and
      // savePlaylist sets ERROR_SAVING.
      Playlist playlist = getCurrentPlaylist();
      String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    }
  }
  
  /**
   * CANCEL is acted on here on the main thread instead of waiting behind the intent running on the
   * worker; it is still passed to super, and onHandleIntent has no branch for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        this.cancelled = true;
        if (this.loader != null) {
          // The loader is cancelled by setting its state directly, while the expander uses
          // cancel().
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
