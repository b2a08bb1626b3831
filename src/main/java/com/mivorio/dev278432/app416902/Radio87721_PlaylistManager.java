/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress through setStatus, which sets a
 * volatile field and also persists the value to shared preferences, so the static helpers such as
 * isLoading can query progress from any context. Results go out as local broadcasts, and the
 * static currentPlaylist is replaced just before a loaded or expanded playlist is announced.
 * CANCEL is handled in onStartCommand on the main thread, so it can set flags and cancel the
 * loader or expander while the worker is still busy.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev278432.app416902.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app416902.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87721_PlaylistManager extends IntentService {
    /**
     * Mirrors the persisted status; the broadcast methods read it for their STATUS extra, so it
     * must be set before they run.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save; onStartCommand and onDestroy read it from the main thread to
     * cancel it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance that set it; readers get it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio87721_PlaylistManager(){
        super("Radio87721_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns the staleness check in
     * loadPlaylist off, whereas a LOAD intent without the extra gets a one-day limit.
     */
    static Intent createLoadIntent(final Context context,final String filename){
        Intent intent=new Intent("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.action.LOAD",null,context,Radio87721_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",filename);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, not found, unreadable, cancelled or failed. Cancel
     * leaves the status as the caller set it, so LOADING stays; failure sets ERROR_LOADING.
     */
    private final Playlist loadPlaylist(final String filename,long maxAgeMilliseconds){
        Playlist playlist=null;

        playlistLoader=new PlaylistLoader();

        if(playlistLoader!=null){
            try{
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now=System.currentTimeMillis();

                playlistLoader.load(this,filename);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
                    // a positive max age rejects files that are too old or dated in the future
                    long ageMilliseconds=now-playlistLoader.timestamp;
                    // Example: now=10,000, timestamp=4,000 and max age 5,000 give an age of 6,000,
                    // which is over the limit, so the status becomes STALE. With a max age of 0
                    // this check is skipped whatever the age.
                    if(maxAgeMilliseconds>0 && (ageMilliseconds<0 || ageMilliseconds>maxAgeMilliseconds)){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist=playlistLoader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // The audio service gets the loaded playlist before the PLAYLIST_LOADED
                    // broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if(playlistLoader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }


            }
            catch(FileNotFoundException ex){
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex){
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, from the same preferences file. It returns
     * UNKNOWN when no status has been stored yet, and valueOf throws if the stored text is not a
     * constant name.
     */
    static final PlaylistStatus getStatus(final ContextWrapper ctx){
        PlaylistStatus result=PlaylistStatus.UNKNOWN;

        SharedPreferences prefs=ctx.getSharedPreferences("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager",Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS")){
            result=PlaylistStatus.valueOf(
                prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Common prefix of the action and broadcast strings that this class compares against.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.";
    }

    static final void setCurrentPlaylist(final Playlist playlist){
        currentPlaylist=playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. Only a successful save returns early, after SAVED and
     * the PLAYLIST_SAVED broadcast.
     */
    private final void savePlaylist(final Playlist playlist,final String filename){
        if(playlist!=null && filename!=null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared loader field lets onDestroy see this save; while the status is
            // SAVING, onDestroy leaves the loader alone.
            playlistLoader=new PlaylistLoader(playlist);

            if(playlistLoader==null){
                return;
            }
            try{
                playlistLoader.save(this,filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
            }
            catch(IOException ex){
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Sets the field for this instance's broadcasts and persists the value for the static readers.
     */
    private final void setStatus(final PlaylistStatus value){
        status=value;

        persistStatus("STATUS",value);
    }

    private final void broadcastPlaylistSaved(final String filename){
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private final void persistStatus(final String key,final PlaylistStatus value){
        SharedPreferences prefs=getSharedPreferences("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager",Context.MODE_PRIVATE);
        if(prefs!=null){
            SharedPreferences.Editor prefsEditor=prefs.edit();
            if(prefsEditor!=null){
                prefsEditor.putString(key,value.name());

                // commit writes synchronously, so a getStatus call made right afterwards already
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends STATUS from the status field, so every caller calls setStatus first. The filename and
     * id extras are added only when they are non-null.
     */
    private final void broadcastError(final String filename,final String id){
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS",status.name());

        if(filename!=null){
            broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",filename);
        }

        if(id!=null){
            broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID",id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static final Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static final boolean isExpanding(final ContextWrapper ctx){
        PlaylistStatus status=getStatus(ctx);

        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static final boolean isLoading(final ContextWrapper ctx){
        final PlaylistStatus status=getStatus(ctx);

        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static final boolean isSaving(final ContextWrapper ctx){
        final PlaylistStatus status=getStatus(ctx);

        // True for SAVING or EXPANDING.
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // All the broadcast methods depend on this, so they can be used only after onCreate.
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader is cancelled by setting its state directly, unless a save is under way. Only
        // running or pending work is touched.
        if(status!=PlaylistStatus.SAVING && playlistLoader!=null && (playlistLoader.isRunning() || playlistLoader.isPending())){
            playlistLoader.state=PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null){
            final String action=intent.getAction();

            if("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.action.LOAD".equals(action)){
                // The status is set first, so isLoading is already true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist

                String filename=intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent.
                long maxAgeMilliseconds=intent.getLongExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);

                if(filename!=null && !"".equals(filename)){
                    Playlist playlist=loadPlaylist(filename,maxAgeMilliseconds);

                    // This is checked after the load returns. It covers a CANCEL flag, a cancelled
                    // loader, or an expander left in the cancelled state.
                    if(cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                        return;
                    }

                    if(playlist!=null){
                        broadcastPlaylistLoaded(playlist,filename);
                    }
                    else{
                        // The not-loaded broadcast carries whatever status loadPlaylist left
                        // behind.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }
            else if("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist=null;
                // The static field is read once into a local, so the whole expansion works on the
                // same playlist.
                Playlist currentPlaylist=Radio87721_PlaylistManager.currentPlaylist;

                String playlistId=null;
                if(currentPlaylist!=null){
                    // If there is no current playlist, playlistId stays null and the error
                    // broadcast carries no id.
                    playlistId=currentPlaylist.id;

                    int filesResId=intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",0);
                    int titlesResId=intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptionsResId=intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypesResId=intent.getIntExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    String filename=intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                    // The flag is honoured only for a non-empty filename. A null filename still
                    // passes this test, because "".equals(null) is false, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding="".equals(filename)==false && intent.getBooleanExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,currentPlaylist.id);
                        return;
                    }
                    else{
                        // Expand the playlist

                        if(currentPlaylist!=null){
                            Resources resources=getResources();
                            if(resources!=null){
                                playlistExpander=new PlaylistExpander(currentPlaylist.id,currentPlaylist.title);
                                if(playlistExpander!=null){
                                    // The four arrays are taken from the resource ids given in the
                                    // intent and are expanded together.
                                    String[] files=resources.getStringArray(filesResId);
                                    String[] titles=resources.getStringArray(titlesResId);
                                    String[] descriptions=resources.getStringArray(descriptionsResId);
                                    String[] trackTypes=resources.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the description, author, category and
                                    // image of the current one.
                                    playlistExpander.description=currentPlaylist.description;
                                    playlistExpander.author=currentPlaylist.author;
                                    playlistExpander.category=currentPlaylist.category;
                                    playlistExpander.imageUrl=currentPlaylist.imageUrl;

                                    playlist=playlistExpander.expand(files,titles,descriptions,trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expansion takes precedence over a built playlist, so no
                    // expanded result is broadcast.
                    if(playlistExpander!=null && playlistExpander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if(playlist!=null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The static
                        // currentPlaylist becomes the expanded playlist only in
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // The save runs on the same worker pass, after the expanded broadcast, so
                        // SAVED or ERROR_SAVING replaces EXPANDED.
                        if(saveAfterExpanding){
                            savePlaylist(playlist,filename);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            }
            else if("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.action.SAVE".equals(action)){
                setStatus(PlaylistStatus.SAVING);

                String filename=intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME");
                // Saves the static current playlist; if it is null, the save reports ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            }
            else if("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.action.CANCEL".equals(action)){
                // cancelling is handled in onStartCommand()
            }
        }
    }

    private final void broadcastPlaylistLoaded(final Playlist playlist,final String filename){
        // Broadcast the loaded playlist

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The static playlist is set before sending, so receivers calling getCurrentPlaylist see
        // the new one. The caller passes only a non-null playlist, which is why playlist.id is
        // safe to read here.
        currentPlaylist=playlist;

        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",filename);
        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID",playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private final void broadcastPlaylistNotLoaded(final String filename){
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status can be STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS",status.name());
        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private final void broadcastPlaylistExpanded(final Playlist playlist){
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Like the LOAD path, this is the point where the expanded playlist becomes the static
        // current one.
        currentPlaylist=playlist;

        broadcastIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.PLAYLIST_ID",playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // This runs on the main thread while onHandleIntent may still be working, so a cancel
        // reaches the running loader or expander through the volatile fields.
        if(intent!=null){
            if("com.mivorio.dev278432.app416902.Radio87721.PlaylistManager.action.CANCEL".equals(intent.getAction())){
                cancelled=true;

                if(playlistLoader!=null){
                    playlistLoader.state=PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander!=null){
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }


        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent,flags,startId);
    }
}
