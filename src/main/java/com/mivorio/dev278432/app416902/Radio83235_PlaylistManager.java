/*
 * Loads, expands and saves a shared Playlist on an IntentService worker thread and reports each
 * outcome by local broadcast. Each LOAD, EXPAND and SAVE request records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers without binding to the service. The static currentPlaylist is the
 * hand-off between requests: LOAD and EXPAND replace it on success, while EXPAND and SAVE work on
 * whatever it holds, so a load or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand, which sets flags that the worker checks between steps.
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

public class Radio83235_PlaylistManager extends IntentService
{
   /**
    * Only LOAD has a constant; EXPAND, SAVE and CANCEL are matched by their literal strings, which
    * senders must reproduce exactly.
    */
   private static final String ACTION_LOAD = "com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.action.LOAD";

   /**
    * Static so it outlives each service instance, which IntentService destroys once its queue is
    * empty; LOAD and EXPAND replace it on success, while EXPAND, SAVE and getCurrentPlaylist read
    * it.
    */
   private static Playlist currentPlaylist;

   /**
    * Status, cancel flag, loader and expander are volatile because the worker thread writes them
    * while onStartCommand and onDestroy read or change them on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;

   public Radio83235_PlaylistManager()
   {
      super("Radio83235_PlaylistManager");
   }

   /**
    * A max age of 0 makes loadPlaylist accept a saved playlist of any age; the one-day default in
    * onHandleIntent applies only to intents built without this extra.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Radio83235_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   /**
    * Returns a playlist only when the load finished without being cancelled or failing and is
    * young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
    * leaves LOADING in place for a cancelled load so the caller can detect the cancel.
    */
   private Playlist loadPlaylist(String playlist, long maxAgeMillisecs)
   {
      loader = new Playlist.PlaylistLoader();

      if(loader == null) { return null; }

      Playlist pl = null;

      try
      {
         // The clock is read before loading, so the age is measured from when loading began. For
         // example, with a max age of 86,400,000 and a playlist stamped 90,000,000 ms earlier, age
         // exceeds the limit and the result is STALE.
         final long currentTime = System.currentTimeMillis();

         loader.load(this, playlist);

         if(!loader.isCancelled() && !loader.hasFailed())
         {
            final long loadedAt = loader.timestamp;
            // A timestamp later than currentTime gives a negative age, which is rejected unless
            // the max age is zero or less.
            final long age = currentTime - loadedAt;

            // a max age of zero or less accepts a saved playlist of any age
            if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
            {
               pl = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);

               // AudioService hears of the playlist here, before onHandleIntent stores it in
               // currentPlaylist and broadcasts.
               AudioService.onPlaylistLoaded(pl);
            }
            else
            {
               setStatus(PlaylistStatus.STALE);
            }
         }
         else if(loader.hasFailed())
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      catch(FileNotFoundException ex)
      {
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return pl;
   }

   /**
    * Reads the status last written by putStatusPref, so it works from any component even when the
    * service is not running. A missing key gives UNKNOWN, and a stored name matching no constant
    * makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper cw)
   {
      PlaylistStatus ps = PlaylistStatus.UNKNOWN;

      // Must name the same preferences file as putStatusPref.
      final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null)
      {
         if(prefs.contains("STATUS"))
         {
            final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(s);
         }
      }

      return ps;
   }

   public static String getPrefsName() { return "com.mivorio.dev278432.app416902.Radio83235.PlaylistManager."; }

   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE works on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
    * broadcast before anything is written. The loader field is replaced with one wrapping the
    * playlist, which is why onDestroy leaves the loader alone while status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if(playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null) { return; }

      try
      {
         loader.save(this, filename);

         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The field is updated first for broadcastError, and commit writes the preference
    * synchronously, so readStatus sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      putStatusPref("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void putStatusPref(String key, PlaylistStatus status)
   {
      final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager", MODE_PRIVATE);
      if(prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Carries the current status, so callers set the failure status first; the filename and
    * playlist id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());

      if(filename != null)
      {
         broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null)
      {
         broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist() { return currentPlaylist; }

   /**
    * These checks read the persisted status rather than the field, so they reflect the last
    * recorded step even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper cw)
   {
      return(readStatus(cw) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      final PlaylistStatus status = readStatus(cw);

      return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      final PlaylistStatus status = readStatus(cw);

      return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // All broadcasts here go through this manager, and onCreate runs before any intent is
      // handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A load still running or pending is marked cancelled when the service is destroyed, but not
      // during a save, since the loader field then belongs to the save.
      if(status != PlaylistStatus.SAVING)
      {
         if(loader != null && (loader.isRunning() || loader.isPending()))
         {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }

      if(expander != null)
      {
         if(expander.isRunning() || expander.isPending())
         {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Intents are handled one at a time on the worker thread; a null intent is ignored.
      if(intent == null) {return;}

      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
         // LOADING is recorded first so isLoadingOrExpanding reports true for the whole load,
         // including the filename check.
         setStatus(PlaylistStatus.LOADING);

         final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
         // A missing extra defaults to 86,400,000 ms, one day.
         final long maxAge = intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

         if(filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);

            return;
         }

         final Playlist pl = loadPlaylist(filename, maxAge);

         // Checked even when a playlist came back, so a cancel arriving after a successful load
         // discards it: currentPlaylist is not changed and CANCELLED_LOADING is broadcast.
         if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
         {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         }
         else
         {
            if(pl != null)
            {
               if(pl != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist
                  // get this playlist.
                  currentPlaylist = pl;
                  broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
                  broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
               broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS", status.name());
               broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
      }
      else if("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.action.EXPAND".equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);

         // The shared playlist is read once, so a concurrent setCurrentPlaylist cannot change it
         // mid-expansion; plid is kept for the error broadcasts.
         final Playlist playlist = currentPlaylist;
         final String plid = playlist != null ? playlist.id : null;

         Playlist expandedPlaylist = null;

         if(playlist != null)
         {
            String filename;

            // The four ids default to 0 and each must name a string-array resource; the arrays are
            // handed to expand together as files, titles, descriptions and types.
            final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId = intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // An empty filename turns the save flag off; with a null filename the flag is still
            // read, and savePlaylist turns that case into ERROR_SAVING.
            if(!"".equals(filename))
            {
               saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // A cancel received before expansion starts ends the request with CANCELLED_EXPANDING.
            if(cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else if(playlist != null)
            {
               final Resources resources = getResources();

               if(resources != null)
               {
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                  if(expander != null)
                  {
                     final String[] files = resources.getStringArray(filesResId);
                     final String[] titles = resources.getStringArray(titlesResId);
                     final String[] descriptions = resources.getStringArray(descriptionsResId);
                     final String[] types = resources.getStringArray(typesResId);

                     // Source, image URL, author and category are copied across so the expanded
                     // playlist keeps the original's details.
                     expander.source = playlist.source;
                     expander.imageUrl = playlist.imageUrl;
                     expander.author = playlist.author;
                     expander.category = playlist.category;

                     expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                  }
               }
            }

            // A cancel during expand, through expander.cancel() in onStartCommand or onDestroy, is
            // reported as CANCELLED_EXPANDING even if a playlist was built.
            if(expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, plid);
               return;
            }

            if(expandedPlaylist != null)
            {
               // On success the order is EXPANDED, AudioService notified, currentPlaylist
               // replaced, broadcast, then the optional save, whose SAVING and then SAVED or
               // ERROR_SAVING status overwrites EXPANDED.
               setStatus(PlaylistStatus.EXPANDED);

               AudioService.onPlaylistExpanded(expandedPlaylist);

               if(expandedPlaylist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }

               if(saveAfterExpanding)
               {
                  savePlaylist(expandedPlaylist, filename);
               }

               return;
            }
         }

         // Reached when there is no current playlist, resources are null or expand built nothing.
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, plid);
      }
      else if("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.action.SAVE".equals(action))
      {
         // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);

         final String filename = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
         savePlaylist(currentPlaylist, filename);
      }
   }

   /**
    * Runs on the main thread, so a CANCEL takes effect while an earlier intent is still being
    * handled on the worker. The CANCEL intent itself is still passed to super and queued, where it
    * matches no branch in onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;

            if(loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(expander != null)
            {
               expander.cancel();
            }

            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
