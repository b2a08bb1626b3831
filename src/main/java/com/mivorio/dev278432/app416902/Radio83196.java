/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * an AudioCacheService tracks downloaded copies of remote tracks. onCreate either builds the
 * playlist straight from resource arrays or asks Radio83196_PlaylistManager to load or expand it;
 * the manager hands the result back through a static slot and a local broadcast that
 * PlaylistManagerReceiver turns into the `playlist` field. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. audioConnection reconciles `playlist` with
 * the service's playlist and runs any pending auto play. AudioServiceReceiver then mirrors player
 * state onto the play and pause buttons, the seek bar and the time text. Context-menu actions
 * cover ringtones (after a settings and storage permission chain), sharing, downloads and a
 * track-info dialog filled by background info tasks.
 */
package com.mivorio.dev278432.app416902;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter2, which receives `this` three times in
 * refreshPlaylistView.
 */
public class Radio83196 extends MivorioActivity
                         implements
                                    View.OnClickListener,
                                    PlaylistAdapter2.ItemClickListener,
                                    PlaylistAdapter2.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance and used only by isParentReachable, which asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    // Views
    protected LinearLayoutManager layoutManager;
    /**
     * The text most recently passed to setTrackTitle, kept even while the title view is missing.
     * It is saved and restored through the "StatusText" key, and the broadcast handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * Non-null only between onStart and onStop; onStart creates it and registers it with the local
     * broadcast manager only when this field is null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Found lazily and dropped in onStop, so code that uses it looks it up again or checks for
     * null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Doubles as a "title needs refreshing" flag. syncPlayerUi rewrites the title only while this
     * is null, and playTrack and onStop null it on purpose.
     */
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The refresh menu item, or null when the menu has not been created yet or when needRefresh
     * removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu replays it
     * once the item is inflated, and the value survives rotation via
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * True only when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * while this is set.
     */
    private boolean needRefresh;
    /**
     * Whether the resource arrays describe tracks that Radio83196_PlaylistManager must expand. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Index of a track to start once both playlist and service exist, or -1 for none. It is read
     * from the launching intent only on a fresh create, and both auto-play sites reset it to -1
     * after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests the generic start of track 0 on a fresh launch that did not come from a
     * notification. An explicit autoPlayTrack takes priority, and it is cleared once a service is
     * present to act on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retained;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * The trackXxx fields below are the dialog's content. applyTrackInfo fills them,
     * onPrepareDialog renders them, and onSaveInstanceState stores them so a recreated dialog
     * shows the same data.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured on save, restored by a
     * posted scrollTo in onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null from the moment the info action is
     * chosen until showTrackInfo or a failure clears it, and a non-null value restored in onCreate
     * forces a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI that isDifferentFromLastBad compares against before starting a StreamInfoTask.
     * An equal URI skips the network lookup and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    private boolean showShareAction = true;

    /**
     * Background colour taken from the toolbar swatch and applied to the music-controls layout.
     */
    private int toolbarColor;
    /**
     * Initial tint, overwritten by applyColorTheme unless neither an explicit colour nor a toolbar
     * theme resource is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Services
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean bindPending = false;
    /**
     * Together with the next three flags, this decides which context-menu entries
     * onCreateItemContextMenu adds and which groups onContextItemSelected acts on. As initialised,
     * only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Set lazily in onCreate from AppLabels.getLabelId; the share fallback later passes it to
     * AppLabels.getLabel to name the app.
     */
    int accentColor = -1;

    // ------------------------------------------------------------------------
    // Settings
    private PlayerType playMode = PlayerType.STREAM;

    // ------------------------------------------------------------------------
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheListener cacheListener;
    /**
     * Reconciliation task that onStop cancels and clears.
     */
    private CacheSyncTask syncTask;

    // ------------------------------------------------------------------------
    private final Handler handler = new Handler();
    /**
     * Current phase of the time-text blink; the blinker flips it on every tick.
     */
    private boolean blinkOn = false;

    // ------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The state name travels as a string. Enum.valueOf throws NullPointerException for
                // a missing extra and IllegalArgumentException for a name the enum does not
                // define.
                switch (AudioService.PlaybackState.valueOf(extra))
                {
                    case Preparing:
                    {
                        // While preparing, the title shows the service's now-playing text and
                        // updatePlayPauseButtons(true) shows pause instead of play; the seek bar
                        // and time restart from zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // onStop drops the cached seek bar, so a stop that arrives after a restart
                        // looks it up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already holds the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        // syncPlayerUi refreshes title and time and schedules progressTicker,
                        // which keeps ticking once a second while the service reports playing.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused is the only state here that stops the blinker; the other three
                        // handled states start it and force the time text visible.
                        if (blinker != null)
                            blinker.stop();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn on every state change so per-row playing indicators follow the
                // player. recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Both branches update the time text from the same extra; the seek bar is
                    // moved only when it is currently cached.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. Otherwise, if the player is
                // already stopped and the title is not no_track, the title is blanked, matching
                // the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title slot; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that realigns each playlist item's cache flags with the files on disk, the
     * network rules and the current player state. doInBackground returns whether any flag changed,
     * and onPostExecute then redraws the list. Every piece of state is reached through the
     * activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // Parent
        Radio83196 activity;

        // --------------------------------------------------------------------
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile, so the task
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once per run, so a network change during the loop is only picked up by the
                // next run.
                boolean cacheAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // Bring the cache flags of every item in line with the
                    // files on disk and the current playback state.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used instead of the
                    // service's item so that the `current` test below compares against it and not
                    // against a track from a different playlist.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        // Checked on each item so that onStop's cancel(true) ends a long loop
                        // early; items already updated stay updated.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A completed entry loses that flag when caching is not allowed or its
                            // file is gone from the cache path, so the row no longer claims a
                            // local copy.
                            if (cacheItem.complete)
                            {
                                // If item is complete but shouldn't be,
                                // then change its status.
                                if (!cacheAllowed || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // If item is not complete but should be,
                                // then change its status.
                                if (cacheAllowed && activity.isCachedFile(cacheItem.fileName))
                                    activity.cacheService.setComplete(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // The state is read from the CacheItem fetched at the top of this
                            // iteration, after any setComplete or setStatus call above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are pushed to the downloader only when downloads are
                            // allowed and the item is remote and not a live stream. This path does
                            // not set `changed`.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    activity.cacheService.requestDownload(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // If item is streaming/playing but shouldn't
                                // be, then change its status.
                                if (!playingPlaylist || !current)
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // For the current item of the playing playlist the status is overwritten
                        // from the player: STREAMING or PLAYING while playing, PAUSED while
                        // paused. A stopped player leaves the status as set above.
                        if (playingPlaylist && current)
                        {
                            // This item is the current one, so mirror the player state.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // No player, so only check the completion flags.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.cacheService.isInCache(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.complete)
                            {
                                boolean isCachedFile = cacheAllowed && activity.isCachedFile(cacheItem.fileName);
                                if (!isCachedFile)
                                {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // If item is not complete but should be,
                                // then change its status.
                                boolean isCachedFile = cacheAllowed && activity.isCachedFile(cacheItem.fileName);
                                if (isCachedFile)
                                    activity.cacheService.setComplete(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        // --------------------------------------------------------------------
        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = (boolean) result;
            // The list is redrawn only when the task ran to completion and changed at least one
            // flag.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        // --------------------------------------------------------------------
        @Override
        protected void onCancelled()
        {
        }
    }

    // ------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // ------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This action received when a previous playlist was loaded from disk.
                boolean playingPlaylist = (audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSameAs(playlist)));

                // Get the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Load saved playlist if available.
                Playlist currentPlaylist = Radio83196_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the view refresh so the loaded playlist already
                    // carries the service's current index and state when rows are drawn; the
                    // result is then written back to the playlist file.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // The same player type value is set on every hand-off to the service in
                        // this class.
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // After a load onto a paused player, the time text stops blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // This action received when a previous playlist wasn't loaded from disk.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This action received when a playlist was expanded.
                boolean playingPlaylist = (audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSameAs(playlist)));

                // Get the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Load expanded playlist if available.
                Playlist currentPlaylist = Radio83196_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // This action received when a playlist is saved to disk.
                // Nothing to do.
            }
            else if ("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This action received when an error occurred with PlaylistManager.
                String statusStr = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws for a status name the enum does not define. Only an expansion
                    // error has a visible effect, stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // --------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // ------------------------------------------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // --------------------------------------------------------------------
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the result can still be null,
            // which the following checks allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlayerUi();

            // When the service is paused on this playlist the time text stops blinking, so it
            // stays at whatever visibility the last tick left.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.stop();
            }
            if (playlist != null && audioService != null)
            {
                // There are three cases. If the service has no playlist or an empty one, it gets
                // ours. If it holds the same playlist, this activity adopts the service's
                // instance, with its index and state, and points the adapter at it. If it holds a
                // different playlist, that playlist is left alone.
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0)
                {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(sp))
                {
                    playlist = sp;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(sp);
                }
                // An explicit AutoPlayTrack from the intent wins over the generic auto play of
                // track 0. Both flags are cleared after use so the start happens only once. As in
                // refreshPlaylistView, it only starts when the player is stopped, or paused on
                // another playlist.
                boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on another playlist and autoPlayTrack is 2, so
                // playCurrent is true and track 2 starts. If it is playing this playlist, nothing
                // starts, but both flags are still cleared.
                boolean playCurrent = (audioService.isStopped() ||
                                        (audioService.isPaused() && !sameService));
                if (autoPlayTrack >= 0)
                {
                    if (playCurrent)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (playCurrent)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // --------------------------------------------------------------------
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag changes here; the audioService reference and bindPending are
            // handled by onStop.
            serviceBound = false;
        }
    };

    // ------------------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // --------------------------------------------------------------------
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio connection. This path does not check the reference
            // for null before using it.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switchFile runs before mergeAndDelete, so the merge of the older per-activity cache
            // file happens while the service is already on audio_cache.dat.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83196_cache.dat");
        }

        // --------------------------------------------------------------------
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The listener is dropped along with the connection.
            cacheListener = null;
        }
    };

    // ------------------------------------------------------------------------
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83196");
    }

    // ------------------------------------------------------------------------
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // --------------------------------------------------------------------
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // ------------------------------------------------------------------------
    private Runnable progressTicker = new Runnable() {
        // --------------------------------------------------------------------
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, and the time text falls back to
                    // "0:00". The seek bar is given -1, which ProgressBar clamps to its minimum.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTime(TimeFormatter.format(position));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    // ------------------------------------------------------------------------
    private boolean isPlayingPlaylist()
    {
        // True only when both exist and the service's playlist is the same playlist by isSameAs;
        // many controls act on the service only in that case.
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    // ------------------------------------------------------------------------
    // Determines whether system settings can be written.
    private boolean canWriteSettings()
    {
        // From API level 23, a special permission is needed to write settings.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Below API 23 the method returns true without asking the system.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // Shows the user a dialog asking for permission to write settings.
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            // ------------------------------------------------
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The data URI points the settings screen at this app's
                                        // own package so the grant screen opens for this app.
                                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                        startActivityForResult(permissionIntent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        // ------------------------------------------------
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
    }

    // ------------------------------------------------------------------------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the `which`
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // ------------------------------------------------------------------------
    private boolean hasCellularRadio()
    {
        // Assumes a cellular radio unless the TelephonyManager exists and reports PHONE_TYPE_NONE.
        boolean hasCellularRadio = true;
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null)
        {
            int type = tManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasCellularRadio = false;
            }
        }
        return hasCellularRadio;
    }

    // ------------------------------------------------------------------------
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ------------------------------------------------------------------------
    private void requestRingtonePermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the confirm dialog explains it first. OK
            // then issues the same request, using pendingRingtoneType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    // --------------------------------------
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                String[] permissions = new String[1];
                                                permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                                                ActivityCompat.requestPermissions(Radio83196.this, permissions, pendingRingtoneType);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRingtoneType = -1;
                                                pendingTrackIndex = -1;
                                        }
                                    }
                                },
                                // --------------------------------------
                                new DialogInterface.OnCancelListener()
                                {
                                    // --------------------------------------
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        }
        else
        {
            // The permission is already held, so the type maps straight to a RingtoneManager
            // constant; any other value does nothing. The pending pair is cleared in either case.
            switch (ringtoneType)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // ------------------------------------------------------------------------
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";
        if (item != null)
        {
            // This local trackTitle shadows the dialog field of the same name; the field is not
            // touched here.
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean info1 = artist != null && artist.length() > 0;
                boolean info2 = album != null && album.length() > 0;
                boolean info3 = year != null && year.length() > 0;
                if (info1 || info2 || info3)
                {
                    // If available, show info like artist, album, year.
                    trackTitle += " (";
                    if (info1)
                    {
                        trackTitle += artist;
                        if (info2)
                        {
                            trackTitle += ", " + album;
                            if (info3)
                                trackTitle += ", " + year;
                        }
                        else if (info3)
                            trackTitle += ", " + year;
                    }
                    else if (info2)
                    {
                        trackTitle += album;
                        if (info3)
                            trackTitle += ", " + year;
                    }
                    else if (info3)
                        trackTitle += year;
                    trackTitle += ")";
                }
                if (item.isRemote())
                {
                    String link = item.uri;
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += link;
                }
                listeningText = trackTitle;
            }
            else
            {
                String link = item.uri;
                if (link != null && link.length() > 0)
                    listeningText = item.uri;
            }
        }

        // "Listening to (track title)"
        return getString(R.string.listening_to, listeningText);
    }

    // ------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the current playlist to the service first, then asks it to start at
                // the playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83196");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // Without the service on this playlist, previous and next only move the
                    // highlighted track; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
            // effective mode that getPlaybackMode returns.
            Playlist.ShuffleMode mode = getPlaybackMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
            // missing playlist or a null mode counts as OFF.
            Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // ------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83196_activity_title);

        ViewStub musicControlsStub =  (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // Passing NO_ID (-1) to setInflatedId lets the inflated controls keep the id from
            // their own layout instead of the stub's.
            musicControlsStub.setInflatedId(-1);
            View control = musicControlsStub.inflate();
            if (control == null)
            {
                // If there are no controls, make ViewStub disappear.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the controls stub has been inflated, because they
        // live in the inflated layout.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener((View.OnClickListener) this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppLabels.getLabelId(this);

        // Set when a track-info lookup was in progress before recreation; it then forces the
        // playlist to be reloaded at once.
        boolean playingPlaylist = false;

        // Check to see if track info dialog was showing.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must match the one written in onSaveInstanceState, "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                playingPlaylist = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the launching intent for auto play requests.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The explicit auto-play track is honoured only on a fresh create, so a rotation does
            // not restart it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto play of track 0 is armed only for a fresh create not opened from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is either loaded (if it is expandable) or built
        // synchronously from resources. When the manager is busy, its eventual broadcast delivers
        // the playlist instead.
        if (!Radio83196_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83196_track_types, R.array.Radio83196_track_files);
            if (playlistExpandable)
            {
                // We have something to expand, show the action for it.
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day maximum age for the saved
                // playlist file; this still fits in an int before widening to long.
                long caducityMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || playingPlaylist)
                    // In case we need quick access to playlist, force reload.
                    caducityMilliseconds = 0;
                loadPlaylist(caducityMilliseconds);
            }
            else
            {
                // Nothing to expand, so just create the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path, source and modes are used by expandPlaylist, so both routes
                // describe the same playlist.
                builder.path = "Radio83196/radio_playlist_16";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                                                R.array.Radio83196_track_files,
                                                R.array.Radio83196_track_titles,
                                                R.array.Radio83196_track_descriptions,
                                                R.array.Radio83196_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While a load is in progress, the expandability flags are recomputed only on a fresh
            // create; a recreated activity already restored them from the bundle.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83196_track_types, R.array.Radio83196_track_files);
            }
            // An expansion still running from before gets its spinner back.
            if (Radio83196_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColorTheme to take the colour from the toolbar theme.
        applyColorTheme(-1);
    }

    // ------------------------------------------------------------------------
    private int displayRotation = -1;

    // ------------------------------------------------------------------------
    private void applyColorTheme(int theme)
    {
        if (theme == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                theme = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = theme;
            }
        }
        else
        {
            primaryColor = theme;
        }
        // The secondary colour starts equal to the primary and is replaced by the theme's
        // secondary colour whenever the toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);

        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null)
            playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView playImg1 = (ImageView)findViewById(R.id.pause);
        if (playImg1 != null)
            playImg1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        // This local trackTitle is a view and shadows the dialog string field of the same name.
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView stopImg = (ImageView)findViewById(R.id.stop);
        if (stopImg != null)
            stopImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // ------------------------------------------------------------------------
    private void showRefreshAction()
    {
        // Without a menu item yet, remember to start once it is available.
        if (refreshItem != null)
        {
            // Expanding the action view shows the spinner; the pending flag is cleared because the
            // request has now been served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    // ------------------------------------------------------------------------
    private void hideRefreshAction()
    {
        // Always clears the pending flag, even when there is no menu item to collapse.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    // ------------------------------------------------------------------------
    private Playlist.ShuffleMode getPlaybackMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // ------------------------------------------------------------------------
    private SharedPreferences getAudioPreferences()
    {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE for this class.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
            {
                // Track data dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Both ways of closing the info dialog clear
                                            // showingTrackInfo, so it is not reopened after a
                                            // rotation.
                                            showingTrackInfo = false;
                                        }

                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        // ------------------------------------
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            showingTrackInfo = false;
                                        }

                                    })
                                    .create();
                break;
            }
            case 3:
            {
                // Progress dialog while track info is retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // ------------------------------------
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and forgets the item.
                        // removeDialog drops the managed instance so the next showDialog(3)
                        // rebuilds it and runs onPrepareDialog again.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // ------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // The running info lookup is cancelled so it cannot call back into a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list scroll position and playback snapshot to preferences each time the
        // activity leaves the foreground.
        saveListPosition();
        retained = false;
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Track info dialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                // Need to display artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // Need to display album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                // Need to display year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                // Need to display shoutcast data.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                // Need to display description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll restore is posted so that it runs after the new text has
                            // been laid out; scrolling immediately would be limited by the old
                            // content height.
                            scrollView.post(new Runnable() {

                                // ------------------------------------
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem infoItem = pendingItem;
            if (infoItem != null)
            {
                // Live streams use StreamInfoTask unless the URI equals lastBadHtml, in which case
                // empty metadata is shown straight away. Non-stream items use AssetInfoTask or
                // RemoteInfoTask depending on where the file lives.
                if (infoItem.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(infoItem.uri))
                    {
                        pendingItem = infoItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackResultHandler(this, infoItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{ infoItem.uri });
                    }
                    else
                    {
                        showTrackInfo(infoItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = infoItem;
                    // Both non-stream tasks report through this listener, which passes the
                    // metadata to showTrackInfo for the same item.
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
                    {
                        // ------------------------------------------------------------
                        @Override
                        public void onMetadata(StreamMetadata theInfo)
                        {
                            showTrackInfo(infoItem, theInfo);
                        }
                    };
                    if (infoItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try
                        {
                            String filename = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // progress dialog removal is posted, so it runs after this prepare
                            // call has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    // --------------------------------------------
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{ infoItem.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Nothing to look up, so the progress dialog is removed on the next pass through
                // the handler.
                handler.post(new Runnable() {

                    // ----------------------------------------------------------------
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onRestart()
    {
        // Back from the background, an expandable playlist is refreshed: an EXPANDED status
        // triggers a new expansion, and a SAVED status reloads the file with the one-day maximum
        // age.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio83196_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long milliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(milliseconds);
            }
        }
    }

    // ------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    // ------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Persists the info-dialog state, the refresh flags and the title under the keys that
        // onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // Check if track info dialog is showing.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // ------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        // Binds the services and registers the receivers for the visible lifetime; onStop releases
        // each of them.
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first connection is still outstanding. The
        // bind intent carries the same START action and player type used elsewhere in this class.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever audioService currently holds. onServiceConnected
        // repeats this once the binding completes.
        syncPlayerUi();
    }

    // ------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist file is written on stop unless the manager is already saving it.
        if (playlistExpandable)
        {
            if (!Radio83196_PlaylistManager.isSaving(this))
                savePlaylistFile();
        }

        // Cancelling lets a running reconciliation stop at its next isCancelled check and skip its
        // redraw.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // ------------------------------------------------------------------------
    @Override
    protected void setContentView()
    {
        // Called by the base activity to install this screen's layout.
        setContentView(R.layout.audio_main);
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint()
    {
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int color, int desiredTextColor)
    {
        // A swatch colour of -1 means none; the controls background is then left unchanged, but
        // the text colour is still applied.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(desiredTextColor);
    }

    // ------------------------------------------------------------------------
    private void setCurrentTime(String time)
    {
        // The time view is found lazily and cached, so callers can set the time before or after
        // any view reset.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    // ------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean ready)
    {
        // The pause button shows only when `ready` is true and the service plays this playlist; in
        // every other case play is visible and pause is GONE.
        boolean showingPlay = !(ready && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPlay)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPlay)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------------------------------
    private void syncPlayerUi()
    {
        // Runs only when the service plays this playlist. It fills title and time, schedules the
        // progress ticker while playing, and sets the buttons from the playing flag.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only when the view reference was cleared, which playTrack
                // and onStop do to force a refresh.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // ------------------------------------------------------------------------
    private void setTrackTitle(String title)
    {
        // The text is recorded even when no title view is found, so it still reaches the saved
        // instance state.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // ------------------------------------------------------------------------
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item is looked up through the adapter, so the index must be valid for the adapter's
        // playlist.
        PlaylistAdapter2 recyclerAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected then refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    // ------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Index can be -1 if context menu is brought up for
        // the playlist header.
        if (index == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case 1:
            {
                // Ringtone, notification and alarm actions first make sure system settings can be
                // written, then go through the storage permission, and finally call setAsRingtone.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(index);
                        if (playItem != null)
                        {
                            String message = buildListeningText(playItem);
                            // When the built text is empty, the share falls back to naming the app
                            // through AppLabels.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 11:
            {
                if (playlist == null)
                    break;
                final AudioItem playItem = playlist.getItem(index);
                if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next, so two
                    // downloads with otherwise equal intents do not reuse the same PendingIntent.
                    int playId = RequestCodes.next();
                    Playlist localPlaylist = playlist;
                    String title = playItem.title;
                    // PendingIntent that starts playback once the download is finished.
                    Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    if (localPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", localPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83196_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                    // The play intent carries a nested PendingIntent that loads the saved playlist
                    // file, along with the playlist id and the manager prefix, so playback can
                    // start after the download even without this activity.
                    Intent loadIntent = Radio83196_PlaylistManager.createLoadIntent(this, "Radio83196_playlist.json");
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, playId, playIntent, 0);
                    if (playPendingIntent != null)
                    {
                        // With a bound cache service the download is requested directly; otherwise
                        // an AudioCacheService intent carries the URI, the auto-play flag and the
                        // play PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.download(playItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", playItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83196");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist == null)
                    break;
                final AudioItem playItem = playlist.getItem(index);
                // Queuing a download only makes sense for remote, non-live items; anything else
                // ends the case.
                if (playItem == null || !playItem.isRemote() || playItem.type.isLiveStream())
                    break;
                if (cacheService == null)
                {
                    Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", playItem.uri);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                    startService(intent);
                }
                else
                {
                    cacheService.requestDownload(playItem.uri);
                }
                break;
            }
            case 13:
            {
                if (playlist == null || cacheService == null)
                    break;
                final AudioItem playItem = playlist.getItem(index);
                if (playItem != null)
                    cacheService.cancelDownload(playItem.uri);
                break;
            }
            case 14:
            {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83196");
                break;
            }
            case 15:
            {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83196");
                break;
            }
            case 16:
            {
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the playlist the service is playing.
                boolean currentTrack = (audioService != null &&
                                        playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));
                if (currentTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                boolean currentTrack = (audioService != null &&
                                        playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));
                if (currentTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                // Resetting the position rewinds the player only for the current track; for other
                // tracks only the cached progress is zeroed. The list redraws when either
                // happened.
                if (audioService != null && playlist != null)
                {
                    boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index));
                    boolean notifyChanged = false;
                    if (currentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        notifyChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        notifyChanged = true;
                    }
                    if (notifyChanged)
                    {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist == null)
                    break;
                final AudioItem playItem = playlist.getItem(index);
                if (playItem != null)
                {
                    // Deletion goes to the bound cache service when there is one, and otherwise to
                    // an AudioCacheService DELETE intent.
                    if (cacheService == null)
                    {
                        Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", playItem.uri);
                        startService(intent);
                    }
                    else
                    {
                        cacheService.deleteDownload(playItem.uri);
                    }
                }
                break;
            }
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        // The info action only records the item and shows the progress dialog;
                        // onPrepareDialog(3) starts the actual lookup.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, even when its feature flag turned the
        // action into a no-op.
        return true;
    }

    // ------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the write-settings screen. If the grant is now present, the
        // stored ringtone request resumes at the storage-permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types used by requestRingtonePermission. The
        // stored track is applied only on a grant, and the pending pair is cleared after every
        // answer.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // ------------------------------------------------------------------------
    private boolean isDifferentFromLastBad(String html)
    {
        // A null URI is never treated as different, so a null stream URI does not start a lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    // ------------------------------------------------------------------------
    private boolean isCachedFile(String path)
    {
        // True only when the cache service is bound and the path is non-empty and resolves to an
        // existing file.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    // ------------------------------------------------------------------------
    void showTrackInfo(final AudioItem theItem, final StreamMetadata theInfo)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                // --------------------------------------------
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // so the two never appear together.
                    removeDialog(3);
                    applyTrackInfo(theItem, theInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(theItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        // Clears the same fields that showTrackInfo clears before it posts.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        // Only the scroll offset is reset; the content fields are left for applyTrackInfo.
        trackInfoScrollY = 0;
    }

    // ------------------------------------------------------------------------
    private void applyTrackInfo(AudioItem item, StreamMetadata info)
    {
        // StreamMetadata.empty() is compared by reference, so only that exact instance counts as "no
        // info".
        if (info != null && info != StreamMetadata.empty())
        {
            // The title gets the current song on a separate paragraph using the platform line
            // separator. Example: item "Station" with song "Tune" gives "Station", a blank line,
            // then "Tune".
            String crlf = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? (item.title + crlf + crlf + info.getSongTitle()) : item.title;
            // The stream block has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate, each from a formatted string resource.
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        // Artist, album and year are always blanked, so the dialog hides those sections; the
        // description comes from the playlist item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // ------------------------------------------------------------------------
    // Makes the playing service take over the given playlist, keeping the
    // current track when both describe the same playlist.
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The comparison is against the current `playlist` field rather than newPlaylist.
                // When the service already holds an equal playlist, the index search is skipped.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service playing a different playlist is left alone: the method returns
                    // before handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first by item and then by URI. Example: index 4 now holds another item, and
                    // the current item is found at 2, so newPlaylist moves to 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist copies the player's state so rows draw the right indicator.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ------------------------------------------------------------------------
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Setting a ringtone is refused, each case with its own toast, when external storage is
        // not mounted, when there is no playlist or valid item, or when the item is a live stream.
        // A phone ringtone additionally needs a cellular radio.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The actual copy and registration happen in SetRingtoneService, which
                        // receives the item, the playlist folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    // ------------------------------------------------------------------------
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeResId;
        // Only the three RingtoneManager types are mapped; any other value throws, and every
        // caller in this class passes one of the three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeResId);
    }

    // ------------------------------------------------------------------------
    private static String getAnalyticsEvent()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // ------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    // ------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio83196_activity_title);
    }

    // ------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // ------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared ParentChecker whether the "material" parent can be reached from this
        // activity.
        return parentNavigator.isReachable(this, "material");
    }

    // ------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // ------------------------------------------------------------------------
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is pinned to the toolbar with its own icon; otherwise
        // it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is available.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // ------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnVal = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Refresh saves the scroll position first, so the restore after the rebuilt list
                // lands on the same row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83196");
                returnVal = true;
                break;
            }
            case R.id.share:
            {
                String message = "";
                // When the service has a track, its now-playing text is shared (unless it is
                // no_track), followed by the current item's URI when that item is remote. This
                // holds even if the service is playing another playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        String link = item1.uri;
                        if (message.length() > 0)
                            message += " ";
                        message += link;
                    }
                }
                else
                {
                    // Without a service track, the share text is built from the playlist's current
                    // item.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                returnVal = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnVal = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnVal = true;
                break;
            // The shuffle choices leave returnVal false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnVal = true;
                }
                break;
            default:
                break;
        }
        return returnVal || super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // ------------------------------------------------------------------------
    private void savePlaylistFile()
    {
        // The playlist is placed in the manager's static slot before the SAVE intent starts,
        // because the manager reads it from there.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.SAVE", null, this, Radio83196_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83196_playlist.json");
        Radio83196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ------------------------------------------------------------------------
    private void expandPlaylist()
    {
        // Hands the manager an empty playlist with this activity's path and modes, plus the ids of
        // the resource arrays to expand. SAVE_AFTER_EXPANDING makes the manager store the result,
        // which comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio83196_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio83196/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio83196_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83196_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83196_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83196_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83196_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83196_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    // ------------------------------------------------------------------------
    private void refreshPlaylistView()
    {
        // The adapter is created once and afterwards only given the new playlist, so the row
        // listeners stay the same.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83196));
        }
        else
        {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Start a pending auto play once the service is available.
        if (playlist != null)
        {
            // Auto play follows the same rule as onServiceConnected. Without a service the flags
            // are kept so that the connection can act on them later.
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                    boolean playCurrent = (audioService.isStopped() ||
                                            (audioService.isPaused() && !sameService));
                    if (playCurrent)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (!autoPlayPending)
                {
                    // With neither an explicit track nor a pending generic start, the method
                    // returns here.
                    return;
                }
                else
                {
                    boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                    boolean playCurrent = (audioService.isStopped() ||
                                            (audioService.isPaused() && !sameService));
                    if (playCurrent)
                    {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }

    }

    // ------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service, the current playlist and the preferences all get the new repeat mode; a
        // toast appears only when a message is given.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // ------------------------------------------------------------------------
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
    {
        // The service's playlist may be a different object from `playlist`, so both get the new
        // shuffle mode before it is saved.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // ------------------------------------------------------------------------
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so rapid changes replace the text instead of queuing several
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ------------------------------------------------------------------------
    private void loadPlaylist(long caducityMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83196.PlaylistManager.action.LOAD", null, this, Radio83196_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83196_playlist.json");
        // The manager gets the file name and a maximum age. A file older than that produces
        // PLAYLIST_NOT_LOADED, which triggers an expansion.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", caducityMilliseconds);
        startService(intent);
    }

    // ------------------------------------------------------------------------
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, with 0 when none is fully visible. Playback
            // state and current index are saved too, but only listIndex is read back here.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the saved row, or to the top when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    // ------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // ------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // ------------------------------------------------------------------------
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Ringtone type waiting for a permission answer, or -1. Together with pendingTrackIndex it
     * carries the request across the settings screen and permission dialogs.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Lazily created by showToast and reused for every message.
     */
    private Toast toast = null;
    /**
     * The playlist currently shown. It is replaced by manager broadcasts and by adopting the
     * service's instance in onServiceConnected, and it can be null until the first load or build
     * completes.
     */
    private Playlist playlist;

    // ------------------------------------------------------------------------
}
