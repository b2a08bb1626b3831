/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloads.
 * Loading and expanding the playlist are handed to the PlaylistManager service through start
 * intents and its static current playlist, and the outcomes come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state, position and now-playing text arrive at
 * AudioServiceReceiver, which updates the control strip only while the service plays this screen's
 * playlist. Service bindings and broadcast receivers are set up in onStart and released in onStop.
 * Context menu group ids link the items built in onCreateItemContextMenu to the handlers in
 * onContextItemSelected, and sound-setting actions pass through write-settings and storage
 * permission steps before SetRingtoneService is started.
 */
package com.mivorio.dev278432.app416902;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is at once the click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter2, which is why refreshPlaylistView passes this to the
 * adapter three times.
 */
public class Shoutcastradio_1621964050_e4bc468791
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener
{
    /**
     * Receives the PlaylistManager results registered in onStart; on a loaded or expanded playlist
     * it adopts the manager's static current playlist as the activity's playlist and pushes it to
     * the list view and the audio service.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean replacePlaylist;
            String action = intent.getAction();
            // Each action string here must match one added to the playlist manager filter in
            // onStart, or the broadcast never reaches this receiver.
            if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service only gets the new playlist when it has none or is using this one
                replacePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF on every load, while shuffle mode follows the stored
                // preference through getShuffleMode, so a saved shuffle choice survives reloading.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist, the list view and the service
                // untouched; only the action check and the replacePlaylist test have run.
                Playlist loadedPlaylist = Shoutcastradio_1621964050_e4bc468791_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // replacePlaylist was computed before this assignment, so its isSameAs test
                    // compares the service's playlist with the previous playlist, not with the one
                    // just loaded.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylistToService can return early when the service holds a different
                    // playlist; the explicit setPlaylist below then hands over the new list only
                    // when replacePlaylist allows it.
                    setPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Writes the freshly loaded list back to PLAYLIST_FILE through the manager
                    // service, after the list view has been refreshed.
                    savePlaylist();

                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value this activity sets everywhere it hands the
                        // service a playlist or starts playback.
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // After a reload the elapsed-time text starts blinking again if the service is
                    // paused on this playlist, matching what onServiceConnected does on binding.
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // blink until resumed
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist to load, a fresh expansion from the resource arrays is
                // requested; it ends in a PLAYLIST_EXPANDED or ERROR broadcast handled below.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as the loaded case, except that no save is requested here
                // because expandPlaylist already asks the manager to save after expanding.
                replacePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1621964050_e4bc468791_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops whether or not the manager returned a playlist, so a
                // null expansion result still ends the spinner.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries a PlaylistStatus constant name; PlaylistStatus.valueOf
                // throws IllegalArgumentException for a name that is not a constant, so a null
                // extra is the only value skipped here.
                String err = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (err != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(err);
                    switch (status)
                    {
                    // Only an expansion error ends the refresh animation; other error statuses
                    // leave the UI as it is.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // nothing to do
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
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

    /**
     * Mirrors AudioService broadcasts into the control strip: buttons, title, elapsed time, seek
     * bar and blinking.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is playing some other playlist or is
            // not bound, so this screen never shows another list's playback state.
            if (isPlayingCurrentPlaylist() == false)
            {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws on null or
                // on any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                // Preparing shows the service's now-playing text, switches to the pause button and
                // resets the position to zero before the track starts.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControlButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setElapsedText("0:00");
                    break;
                // Stopped resets the seek bar and time, shows the play button and ends any
                // blinking left over from a pause.
                case Stopped:
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();

                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        // only clear the text if not already showing "no track"
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlaying();
                    updateControlButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the elapsed time until a later
                // Preparing, Playing or Stopped state calls stopBlinking.
                case Paused:
                    updateControlButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Every state change rebinds the whole list so rows are drawn again with the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing, and the same value feeds the
                    // seek bar progress and the formatted elapsed time.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // A null or empty text is replaced by the no_track string rather than clearing the
                // title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (statusText.equals(getString(R.string.no_track)) == false))
                {
                    // keep the stopped state from showing the new text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without the message extra
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the activity's playlist that reconciles AudioCacheService entries with
     * the files on disk and with what the audio service is playing; it returns a Boolean telling
     * onPostExecute whether any entry changed and the list needs rebinding.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Read by doInBackground and onPostExecute without a null check, so it has to be set
         * before the task is executed.
         */
        Shoutcastradio_1621964050_e4bc468791 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            final Playlist acPlaylist = activity.playlist;
            // Both a playlist and a bound cache service are needed; otherwise nothing is
            // reconciled and false is returned.
            if ((acPlaylist != null) && (activity.cacheService != null))
            {
                // Read once for the whole pass; it decides whether QUEUED entries get their
                // download requested below.
                final boolean mobileAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service plays a different playlist, nowPlayingItem becomes
                    // AudioItem.empty(), so the per-item comparison below is made against that
                    // empty item.
                    boolean audioServicePlaylistIsActualPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = audioServicePlaylistIsActualPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // itemCount is taken once before the loop, and the loop ends early as soon as
                    // the task is cancelled, for example by onStop.
                    for (int i = 0; (i < itemCount)
                            && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioItemKey = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                            // Cache rules for each entry: a complete entry whose file is gone is
                            // marked incomplete; a DOWNLOADED entry becomes complete when its file
                            // exists and is reset to NONE when it does not.
                            if (activity.cacheService.isInCache(audioItemKey))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemKey);
                                // Pinned entries stay pinned only while the cached file still
                                // exists.
                                if (cacheItem.complete)
                                {
                                    // unpin items whose cached file can no longer be used
                                    if (!activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(audioItemKey, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(audioItemKey, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioItemKey, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes of a DOWNLOADED entry count as a change, since
                                    // either setComplete or setStatus was called.
                                    updated = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // A queued entry is only downloaded when downloads are allowed on
                                // the current network and the item is remote and not a live
                                // stream; local files and streams stay queued.
                                if (mobileAllowed && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item, or that belongs to a playlist the service is
                                    // not playing, is set to STOPPED.
                                    if (!audioServicePlaylistIsActualPlaylist || !isNowPlayingItem)
                                    {
                                        // only the item being played keeps its playing state
                                        activity.cacheService.setStatus(audioItemKey, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // After the cache rules, the current item's status is set from the
                            // service: STREAMING or PLAYING when it plays, depending on
                            // isStreaming, and PAUSED when paused; a stopped service leaves the
                            // status as it is.
                            if (audioServicePlaylistIsActualPlaylist)
                            {
                                if (isNowPlayingItem)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setStatus(audioItemKey, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(audioItemKey, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    }
                                    else
                                    {
                                        if (activity.audioService.isPaused())
                                        {
                                            activity.cacheService.setStatus(audioItemKey, CacheItem.CacheState.PAUSED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // audio service is null, so nothing is playing
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount)
                            && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioItemKey = item.uri;

                            if (activity.cacheService.isInCache(audioItemKey))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemKey);
                                if (cacheItem.complete)
                                {
                                    if (!activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(audioItemKey, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setComplete(audioItemKey, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioItemKey, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean returned by doInBackground; a cancelled task or an
            // unchanged cache skips the rebind.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private static boolean sFirstRun = true;
    /**
     * One checker is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from a non-white toolbar swatch in onToolbarSwatchReady and used as the control strip
     * background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved under "StatusText", restored in onCreate, and
     * compared with the no_track string by the receivers.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running pass stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and read by onPrepareDialog and
     * onSaveInstanceState to fill the dialog and capture its scroll.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied again after
     * the dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo and saved and restored with the instance
     * state, so an open track info dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for GETTING_TRACK_INFO_DIALOG; when it is non-null on
     * restore, onCreate treats the start as a recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info task, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared against an item's URI by isNewBadHtml and kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources contain online audio, which switches playlist handling to the
     * manager service and enables saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are ready; cleared
     * by onServiceConnected or refreshPlaylistView.
     */
    private boolean shouldAutoPlay;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and also when the refresh item was removed because
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean refreshAnimating;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own Playlist instance in onServiceConnected, so both sides
     * then share the same selection and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener playlistInfoLoader;
    private SeekBar seekBar;
    private TextView elapsedTextView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks the value as unset; onCreate fills it from AppLabels.getLabelId, and it is later
     * passed to AppLabels.getAppName for share text.
     */
    int accentColor = -1;

    /**
     * The pending type and track pair survives the asynchronous permission and settings round
     * trips; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from preferences in onStart each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control buttons and texts, replaced in applyThemeColors by the theme's primary
     * color or a toolbar title color.
     */
    private int primaryColor = 0xdfffffff;
    private int toolbarThemeColor = 0xdfffffff;
    /**
     * The same file name is sent with load, save and expand requests, and with the load intent
     * attached to deferred playback, so all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILE = "Shoutcastradio_1621964050_e4bc468791_playlist.json";
    /**
     * serviceBound and bindPending together keep onStart from calling bindService again while a
     * bind is already in progress but not yet connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; the handlers check them again, so a selection is ignored while its
     * flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the per-track share item; shareMenuVisible decides whether the toolbar
     * share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, and used to post dialog and toast work from
     * task callbacks to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Track index to start playing once the playlist and the audio service are ready, or -1 for none.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers through this manager so only
        // broadcasts from this process arrive.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1621964050_e4bc468791_activity_title);

        // The control strip is inflated from a stub; the findViewById calls for the buttons below
        // only find them after this inflation.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Set the content source
            viewStub.setLayoutResource(R.layout.radio_controls);

            // Set the identifier for the newly added view
            viewStub.setInflatedId(-1);

            // The inflated id was set to -1, the value of View.NO_ID, so the inflated root keeps
            // the id from its own layout.
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet known, and a missing button is skipped, so a
        // layout without one of them still works.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler is required: it is dereferenced without a null check here and in playTrack
        // and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppLabels.getLabelId(this);
        }

        boolean isRecreatingActivity = false;

        // The keys read here must match the ones written in onSaveInstanceState, or the restored
        // values silently fall back to defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo)
            {
                // An open track info dialog, or a fetch still in progress, marks the start as a
                // recreation, which forces the saved playlist to be reloaded below.
                isRecreatingActivity = true;
            }
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                isRecreatingActivity = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Reapplies the saved title before the service connects and sends its own state.
                setTrackTitle(statusText);
            }

            // The saved refresh animation request is kept so onCreateOptionsMenu can restart the
            // spinner once the menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // A track is only auto-played from the intent on a fresh start, so rotating the screen
            // does not restart it; for example an AutoPlayTrack extra of 2 plays track 2 once the
            // service connects or the playlist arrives.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is auto-played only on a fresh start that did not come from the playback
        // notification.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, this activity starts the work itself; otherwise
        // it waits for the running load to broadcast its result.
        if (Shoutcastradio_1621964050_e4bc468791_PlaylistManager.isLoading(this) == false)
        {
            // check whether the playlist has any online audio
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Shoutcastradio_1621964050_e4bc468791_track_types, R.array.Shoutcastradio_1621964050_e4bc468791_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // a recreated activity always reloads the saved playlist
                long maxPlaylistAgeMillis = 86400000L;
                // 86400000 ms is 24 hours, the maximum age of a saved playlist the manager is
                // asked to accept; a recreated activity passes 0 instead.
                if (isRecreatingActivity)
                {
                    maxPlaylistAgeMillis = 0L;
                }
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {
                // A playlist without online audio is built synchronously from the string arrays,
                // with no manager round trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Shoutcastradio_1621964050_e4bc468791/radio_playlist_87";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Shoutcastradio_1621964050_e4bc468791_track_files, R.array.Shoutcastradio_1621964050_e4bc468791_track_titles, R.array.Shoutcastradio_1621964050_e4bc468791_track_descriptions, R.array.Shoutcastradio_1621964050_e4bc468791_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are computed from the resources; on recreation they keep
            // the values restored from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(this, R.array.Shoutcastradio_1621964050_e4bc468791_track_types, R.array.Shoutcastradio_1621964050_e4bc468791_track_files);
            }
            // If an expansion is still running in the manager, the spinner is resumed so it
            // matches the PLAYLIST_EXPANDED or ERROR broadcast that will stop it.
            if (Shoutcastradio_1621964050_e4bc468791_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Ask that volume up/down changes the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout slot; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 equals 0xffffffff as an int, so this first call takes the theme branch of
        // applyThemeColors and tints the controls with the theme's primary color.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1621964050_e4bc468791_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The result of the shared static checker decides whether a parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // A white swatch, 0xffffffff, leaves the toolbar color and the strip background unchanged;
        // the title color is applied below in either case.
        if (swatchColor != 0xffffffff)
        {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The title color, not the swatch, is what tints the controls, so the buttons match the
        // toolbar title.
        applyThemeColors(titleColor);
    }

    private void applyThemeColors(int swatchColor)
    {
        // The 0xffffffff sentinel means no color was given, so the primary color is read from the
        // toolbar theme instead; a theme id of 0 keeps the previous primary color.
        if (swatchColor == 0xffffffff)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            primaryColor = swatchColor;
        }

        toolbarThemeColor = primaryColor;
        // toolbarThemeColor falls back to the primary color unless the toolbar theme supplies a
        // secondary color.
        int navigationThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (navigationThemeResId != 0)
        {
            toolbarThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, navigationThemeResId), primaryColor);
        }

        // Play, pause, stop and both texts are tinted with primaryColor; each view is skipped when
        // the layout lacks it.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
        {
            trackView.setTextColor(primaryColor);
        }
        TextView elapsedView = (TextView) findViewById(R.id.time_current);
        if (elapsedView != null)
        {
            elapsedView.setTextColor(primaryColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reloaded on every start, so a preference changed on another screen takes effect when
        // returning here.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && (bindPending == false))
        {
            // bindPending stays true until onServiceConnected sets serviceBound, or onStop resets
            // both flags.
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            // The START action and player type 3 travel in the bind intent, the same type set on
            // the service elsewhere in this activity.
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The cache service binding is independent of the audio one; cacheBound is set in
            // onServiceConnected of cacheConnection.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // register for audio service broadcasts
        if (audioServiceReceiver == null)
        {
            // Only this screen's local broadcasts are received, and only while the activity is
            // started.
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        // register for SetRingtoneService broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        // register for PlaylistManager broadcasts
        if (playlistReceiver == null)
        {
            // The playlist manager filter covers every action PlaylistManagerReceiver compares.
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerReceiverFilter);
            }
        }

        // Before the audio service connects this does nothing, because audioService is still
        // unset; onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The playlist is saved on stop unless the manager is already saving it.
            if (Shoutcastradio_1621964050_e4bc468791_PlaylistManager.isSaving(this) == false)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // Cancelling with interruption lets the cache pass stop inside its loop, which checks
            // isCancelled on every item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and its field cleared, so the null checks in onStart
        // create and register it again.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Clearing the view references makes setTrackTitle and the seek bar code look the views up
        // again, and a null trackTitleView lets updateNowPlaying reapply the service's title on
        // return.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed so a later start begins in the idle state.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers another
        // expansion, and a SAVED status reloads the saved file with the 24-hour limit.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1621964050_e4bc468791_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes equal the permission type passed to requestRingtonePermission, and type 3
        // maps to sound code 4, the alarm code that setAsSound and getSoundTypeName expect.
        switch (requestCode)
        {
        case 1: // ringtone
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingPermissionTrack, 1);
            }
            break;
        case 2: // notification sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingPermissionTrack, 2);
            }
            break;
        case 3: // alarm sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingPermissionTrack, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared for every request code, whether or not permission was
        // granted.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds share text from an item: for title "Song", artist "A", no album and year "1999" it
     * gives "Song (A, 1999)", and a remote item adds a space and its URI; the result is then
     * placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                title = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part joins only the non-empty fields, comma-separated, in the
                // order artist, album, year.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Only remote items get their URI appended, so a local asset is shared by title
                // alone.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                // without a title, share the item's address
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    title = item.uri;
                }
            }
        }

        // Even with no usable item the title is empty but still goes through the listening_to
        // format.
        String nowPlayingText = getString(R.string.listening_to, title);
        return nowPlayingText;
    }

    /**
     * Request the permission to write to external storage, then set the track as a sound.
     *
     * @param permissionType 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     */
    private void requestRingtonePermission(int permissionType, int trackIndex)
    {
        // kept in case the result is delivered later, e.g. after the settings screen
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is only asked for when it is not yet granted; otherwise the sound is
        // set at once below.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the system recommends an explanation, the rationale dialog comes first and the
            // system request is only made from its OK button.
            if (shouldShowRequestPermissionRationale)
            {
                // explain first, then request the permission if the user agrees
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored permission type is used as the request code, so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm apart.
                                    ActivityCompat.requestPermissions(Shoutcastradio_1621964050_e4bc468791.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                showChoiceDialog(message, okListener, cancelListener);
            }
            else
            {
                // Without a rationale the system request is made directly, again with the
                // permission type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
        else
        {
            // Already granted: type 1 and 2 map to the same sound codes, while type 3 maps to
            // sound code 4 for alarms.
            switch (permissionType)
            {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Ask the user to allow this app to modify system settings before setting a sound.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        // Stored before the dialog so onActivityResult can resume the same request after the
        // settings screen returns.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The OK button opens the system screen where the user allows this app
                            // to modify settings; the result comes back under
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

        showChoiceDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE, accepting a saved copy no older than the
     * given age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long playlistMaxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1621964050_e4bc468791_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMillis);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service; the later checks on audioService also
            // cover a null reference obtained here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist hand-over below, so the controls first reflect the
            // service's current state.
            updateNowPlaying();

            // restore the blinking of a paused track
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
                {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's instance so selection and playback state are shared, and the
                    // adapter is switched to it.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        // Autoplay is turned off each time the activity hands over or adopts a
                        // playlist; playback starts only through playTrack below.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // the service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track may only be started when the service is stopped, or when it is paused on
                // another playlist; a track paused on this playlist is never restarted by
                // connecting.
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent);
                // An explicit track from the intent takes precedence over autoplaying track 0, and
                // both one-shot requests are cleared even when nothing could start.
                if (pendingAutoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache file is switched first and the per-screen cache file is then merged into
            // it and deleted, so entries recorded under the old file are kept.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Shoutcastradio_1621964050_e4bc468791_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Both the bound flag and the info loader are cleared when the cache service goes
            // away.
            playlistInfoLoader = null;
        }

    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {

        @Override
        public void run()
        {
            // Each tick applies the current blinkVisible value and then flips it, so the elapsed
            // time alternates between shown and hidden.
            if (elapsedTextView != null)
            {
                elapsedTextView.setVisibility((blinkVisible == true) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // update the progress bar while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // Nothing is updated without a bound service, and the loop is not rescheduled then.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    // The runnable posts itself again each second only while the service is
                    // playing; updateNowPlaying starts a new loop after playback resumes.
                    if (audioService.isPlaying())
                    {
                        // reschedule
                        seekBar.postDelayed(this, 1000);
                    }
                } else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // reschedule
                        elapsedTextView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenuVisible the share action is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a deferred animation request
        // is honoured as soon as the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This screen has no current-track jump, so the item only shows a message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the expansion replaces the list, so
            // restoreListScroll can return to it.
            saveListState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1621964050_e4bc468791");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
        {
            String nowPlayingText = "";
            if (audioService != null && audioService.isActive())
            {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0
                        && trackTitle.equals(getString(R.string.no_track)) == false)
                {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0)
            {
                nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
        }
        break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Stop is requested from the service with its own stop action.
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and playback state are saved on every pause, before the activity may
        // be destroyed.
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when a configuration change keeps this instance's state; onPause clears it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The parcelable is written only when a fetch is in progress, so a null read in onCreate
        // means no fetch.
        if ((gettingTrackInfo != null))
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is captured only while it is shown; otherwise the
        // last stored offset is not written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under the StartProgressWhenActionReady key that onCreate reads back into
        // refreshAnimating.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from the write-settings screen with permission, the same ringtone
        // request is retried so the storage check runs next; without it the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
        // check returns true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // called when Home key or Recents key is pressed
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        // always call base class implementation to set default values
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        // Fills the track info dialog from the trackInfo fields; each section's heading, divider
        // and text are shown together or hidden together depending on whether its text is
        // non-empty.
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String title;
                    // A missing or empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description decides the scroll restore as well, because only this branch
                // posts the scrollTo.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() // scrollTo() after the dialog is shown
                            {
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts fetching details for gettingTrackInfo while the progress dialog is shown; each
        // branch ends in showTrackInfo or a toast.
        case GETTING_TRACK_INFO_DIALOG:
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
                // Live streams query stream metadata only when isNewBadHtml accepts the URI;
                // otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        gettingTrackInfo = item;
                        StreamInfoTask.DownloadListener2 callback =
                                new StreamInfoTask.DownloadListener2()
                                {
                                    @Override
                                    public void onMetadata(final StreamMetadata metadata)
                                    {
                                        showTrackInfo(item, metadata);
                                    }
                                };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = item;
                    // For non-stream items the fetched TrackInfo is not used: the dialog is filled
                    // from the item with empty metadata.
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo audioSource)
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try
                        {
                            String assetUri = item.uri;
                            // Asset paths are prefixed by the playlist folder when one is set; for
                            // example folder "music" and URI "a.mp3" open "music/a.mp3".
                            String basePath = playlist != null ? playlist.folder : null;
                            if ((basePath != null) && ("".equals(basePath) == false))
                            {
                                assetUri = basePath + "/" + assetUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(Shoutcastradio_1621964050_e4bc468791.this, String.format(getString(R.string.error_unable_to_play_item), item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item is treated as remote and fetched by URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so only a message is posted.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(Shoutcastradio_1621964050_e4bc468791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog gettingInfoProgressDialog = new ProgressDialog(this);
            dialog = gettingInfoProgressDialog;
            gettingInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
            gettingInfoProgressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running task, clears the fetch state and
            // discards the dialog; with no task running, cancelling only closes it.
            gettingInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoLoader != null)
                    {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        gettingTrackInfo = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
        default:
            break;
        }
        // Unknown dialog ids are left to the base class.
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, and one Toast is reused so messages replace each
        // other.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE;
     * commit writes synchronously, so the value is on disk when the call returns.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no telephony manager is available; otherwise any phone type other
        // than PHONE_TYPE_NONE counts as telephony.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private void setElapsedText(String text)
    {
        // The text view is looked up lazily because onStop does not keep it, and the layout may
        // lack it.
        if (elapsedTextView == null)
        {
            elapsedTextView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedTextView != null)
        {
            elapsedTextView.setText(text);
        }
    }

    /**
     * Only acts while the service plays this playlist; it sets the elapsed time, starts the
     * progress loop while playing, and updates the buttons.
     */
    private void updateNowPlaying()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                // The service title is applied only when the title view is not yet known, after
                // onStop or playTrack cleared it, so a title already on screen is not overwritten.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int startPosition = audioService.getPosition();
                String currentTime;
                if (startPosition != -1)
                {
                    currentTime = TimeFormatter.format(startPosition);
                }
                else
                {
                    currentTime = "0:00";
                }
                setElapsedText(currentTime);

                if (audioService.isPlaying() && (elapsedTextView != null))
                {
                    // Starts the one-second progress loop; progressUpdater then keeps posting
                    // itself while playback continues.
                    elapsedTextView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setElapsedText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void updateControlButtons(boolean isPlaying)
    {
        boolean isVisible = false;
        // The pause button shows only when playing and the service plays this playlist; in every
        // other case the play button shows. The stop button is never touched here.
        if (isPlaying)
        {
            isVisible = isPlayingCurrentPlaylist();
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isVisible == false)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isVisible == false)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when no title view exists, so the text survives into the
        // saved instance state.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Show the track information in a dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The fetch state is cleared at once, while the dialog work is posted to the handler's
        // thread because this method is called from task callbacks.
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the track info dialog is filled and
                    // shown, and the scroll starts at the top for a new track.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String metadataText;
        // Metadata counts only when it is a different object from StreamMetadata.empty(); the
        // check is by identity.
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            String crlf = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after two line separators, for
            // example "Station", blank line, "Song".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
            // A nonzero metadata status is shown as online and zero as offline, followed by
            // listener counts and bitrate on separate lines.
            metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            metadataText = "";
        }
        trackInfoShoutcast = metadataText;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for every
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String badHtml)
    {
        // True for a non-null URI that differs from lastBadHtml; a null URI always gives false.
        return (badHtml != null) && (badHtml.equals(lastBadHtml) == false);
    }

    /**
     * Show a dialog for the user to make a yes/no/cancel choice.
     *
     * @param message Message to display in the dialog body.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, so it has to tell them apart by the button value
        // it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 is passed to the base class before any group is examined.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id is the playlist index the menu was built
        // for in onCreateItemContextMenu.
        int groupId = item.getGroupId();

        switch (groupId)
        {
        // Each sound group first makes sure system settings may be written, then continues with
        // the storage permission flow; its feature flag must be set or the selection is ignored.
        case 1: // ringtone
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, id);
                }
                else
                {
                    requestWriteSettingsPermission(1, id);
                }
            }
            break;
        case 2: // notification sound
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, id);
                }
                else
                {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;
        case 3: // alarm sound
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, id);
                }
                else
                {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;
        case 4: // share
        {
            // Shares the chosen item's text, or reports a missing item or playlist with a toast.
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null)
                    {
                        String nowPlayingText = buildNowPlayingText(item2);
                        if (nowPlayingText.length() == 0)
                        {
                            nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                    {
                        Toast.makeText(Shoutcastradio_1621964050_e4bc468791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Shoutcastradio_1621964050_e4bc468791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
        }
        break;
        case 6: // track info
        {
            if (playlist != null)
            {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null)
                {
                    // Stores the item before showing the progress dialog, because onPrepareDialog
                    // reads gettingTrackInfo to start the fetch.
                    gettingTrackInfo = item2;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
        }
        break;
        case 11: // play once downloaded
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(id);
                // Only remote items that are not live streams can be downloaded and played
                // afterwards.
                if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream())
                {
                    int requestCode = RequestCodes.next();
                    Playlist stateCacheKeyPlaylist = playlist;
                    String trackName = item2.title;
                    Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                            null, Shoutcastradio_1621964050_e4bc468791.this, AudioService.class);
                    // The play intent is wrapped in a PendingIntent that the cache service fires
                    // once the download is done; it carries the track index, the playlist id and a
                    // pending load intent, so the playlist can be loaded again before playing.
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    if (stateCacheKeyPlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", stateCacheKeyPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1621964050_e4bc468791_PlaylistManager.getKeyPrefix());
                    if ((trackName != null) && (trackName.isEmpty() == false))
                    {
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackName);
                    }
                    Intent loadIntent = Shoutcastradio_1621964050_e4bc468791_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so
                    // the play intent and the load intent are not merged with other pending
                    // intents that share the same action and target.
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    if (pendingIntent != null)
                    {
                        if (cacheService != null)
                        {
                            // A bound cache service is called directly; otherwise the download
                            // request is sent as a start intent with the same URI and autoplay
                            // intent.
                            cacheService.download(item2.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent enqueueIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            enqueueIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
                            enqueueIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                            enqueueIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(enqueueIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964050_e4bc468791");
                    }
                    else
                    {
                        Toast.makeText(Shoutcastradio_1621964050_e4bc468791.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // download
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(id);
                if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream())
                {
                    // Same direct call or start intent choice as above, but without autoplay.
                    if (cacheService == null)
                    {
                        Intent enqueueIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        enqueueIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
                        enqueueIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                        startService(enqueueIntent);
                    }
                    else
                    {
                        cacheService.requestDownload(item2.uri);
                    }
                }
            }
            break;
        case 13: // pin
            // Pinning needs a bound cache service and is done by requesting the item's download.
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null)
                {
                    cacheService.requestDownload(item2.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the chosen index.
        case 14:
        case 15: // play
            playTrack(id);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964050_e4bc468791");
            break;
        case 16: // pause
            // Pause and stop act only when the service plays this playlist and the chosen index is
            // its current track.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17: // stop
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case 18: // mark as finished
            if ((audioService != null) && (playlist != null))
            {
                boolean updated = false;
                // For the current track the service's position is reset as well; for any other
                // track only the cached progress is cleared, which requires the cache service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0);
                    }
                    updated = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(id), 0);
                    updated = true;
                }
                if (updated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // delete download
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null)
                {
                    // Deletion goes through the bound cache service when available, or through a
                    // DELETE start intent otherwise.
                    if (cacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                    }
                    else
                    {
                        cacheService.deleteDownload(item2.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its feature flag or conditions skipped the
        // action.
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        // Entries are only added for a valid index; the group ids used here must match the cases
        // handled in onContextItemSelected.
        if ((playlist != null) && playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);
            if (item != null)
            {
                // The track info entry is only offered when the item exists; otherwise a generic
                // header is shown.
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                if (hasTelephony()) // ringtones are only offered on phones
                {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Set the playlist item at the given index as a sound.
     *
     * @param sound 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     */
    private void setAsSound(int index, int sound)
    {
        // Checks run in order: external storage, playlist, valid index, not a live stream, and
        // telephony for ringtones; each failure shows its own message and stops.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (sound == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound code are passed to
                    // SetRingtoneService, which reports back through the broadcasts handled by
                    // SetRingtoneReceiver.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", sound);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
    }

    /**
     * Get the name for the specified sound type.
     *
     * @param sound The type of sound. Must be a valid type.
     * @return Name used for the sound.
     */
    private String getSoundTypeName(int sound)
    {
        int type;
        // Only codes 1, 2 and 4 are accepted; a permission type of 3 must first be mapped to 4, or
        // this throws IllegalArgumentException.
        switch (sound)
        {
        case 1:
            type = R.string.ringtone;
            break;
        case 2:
            type = R.string.notification_sound;
            break;
        case 4:
            type = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + sound);
        }

        return getString(type);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only with a bound service, a playlist, and the service's playlist considered the
        // same as this one.
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String path)
    {
        // The cache file name is turned into a full path by the cache service before checking the
        // disk; an unbound service or a null or empty name counts as missing.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences shared by the repeat and shuffle settings, separate from
        // getPreferences used for the list position.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored PLAYLIST_MODE wins; without it the playlist's mode, then the service's mode,
        // then SEQUENTIAL is used. valueOf throws if the stored string is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        // Both the activity's and the service's playlist are updated, which may be the same
        // instance, then the choice is stored under PLAYLIST_MODE.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    @Override
    public final void onItemClick(int id)
    {
        // Negative positions from the adapter are ignored.
        if (id < 0)
        {
            return;
        }
        playTrack(id);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964050_e4bc468791");
    }

    private void playTrack(int id)
    {
        if (playlist != null)
        {
            // The index is set on the playlist even when no service is bound, so the selection is
            // kept for later.
            playlist.setCurrentIndex(id);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        // The adapter's item is the gate for playback: without an adapter item or a bound service
        // nothing is started.
        AudioItem item = (adapter != null) ? adapter.getItem(id) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", id);
            // Playback is started with the service's own play action and the track index.
            startService(startIntent);

            // makes updateNowPlaying() show the new track title
            trackTitleView = null;

            // If the connection was lost, the service is bound again with the same intent and
            // onServiceConnected refreshes the display; otherwise the display is refreshed at
            // once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    private static String getAnalyticsEvent()
    {
        // Lower-cases the fixed category and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands playlistToUse to the service; when the service already holds a different playlist
     * object that is not the same list, nothing changes, and otherwise the new list takes over the
     * service's current track and playback state.
     */
    private void setPlaylistToService(Playlist playlistToUse)
    {
        if ((audioService != null) && (playlistToUse != null))
        {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            if (serviceCurrentPlaylist != null)
            {
                Playlist.ensureInitialized();
                // The comparison uses the activity's playlist field, which the broadcast receiver
                // has already set to playlistToUse before calling this.
                if (!serviceCurrentPlaylist.isEqualTo(playlist))
                {
                    if (!serviceCurrentPlaylist.isSameAs(playlistToUse))
                    {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int index = serviceCurrentPlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the item being
                    // played; otherwise the playing item is searched in the new list, first as an
                    // item and then by URI, giving -1 if not found.
                    if ((index == -1) || !AudioItem.areSame(serviceCurrentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlistToUse.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlistToUse.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's selection
                    // unchanged.
                    if (playlistToUse.isValidIndex(index))
                    {
                        playlistToUse.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new playlist reports the same
                // state the service is in.
                playlistToUse.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlistToUse);
            audioService.playerType = 3;
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Blinking only stops when the elapsed text view exists, and the view is made visible
        // again in case it was stopped while hidden.
        if ((blinkTimer != null) && (elapsedTextView != null))
        {
            blinkTimer.stop();
            elapsedTextView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up again if onStop cleared it, before resetting progress and
        // time.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Clears the deferred request once the animation has actually started on the menu
            // item.
            refreshAnimating = false;
        }
        else
        {
            // the menu is not created yet, onCreateOptionsMenu() starts the animation
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared even without a menu item, so onCreateOptionsMenu does
        // not start a stale animation.
        refreshAnimating = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1621964050_e4bc468791_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is placed in the manager's static slot before the service starts, because
        // the save request carries only the file name.
        Shoutcastradio_1621964050_e4bc468791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Shoutcastradio_1621964050_e4bc468791.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Shoutcastradio_1621964050_e4bc468791_PlaylistManager.class);
        // A placeholder playlist built from the same path, modes and owner is set as the manager's
        // current playlist; the intent then carries the resource ids the manager expands from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Shoutcastradio_1621964050_e4bc468791/radio_playlist_87";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Shoutcastradio_1621964050_e4bc468791_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1621964050_e4bc468791_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1621964050_e4bc468791_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1621964050_e4bc468791_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1621964050_e4bc468791_track_types);

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager is asked to save after expanding, so the expanded list lands in
        // PLAYLIST_FILE without a separate save request.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now and is stopped by the PLAYLIST_EXPANDED or the ERROR_EXPANDING
        // broadcast.
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as every listener, and later calls
            // only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1621964050_e4bc468791));
        }
        else
        {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The stored first visible row is restored after each refresh, so reloading or expanding
        // keeps the scroll position.
        restoreListScroll();

        // Autoplay here mirrors onServiceConnected, so whichever of playlist or service arrives
        // last starts playback; both one-shot requests end cleared.
        if ((playlist != null) && (audioService != null))
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!shouldAutoPlay)
                {
                    return;
                }
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
                {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled before the activity goes away, so its callback does not
        // post work for a destroyed screen.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        // The playback state name and the current index are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
                    // The playlist's current index is played, or 0 without a playlist, after
                    // handing the playlist to the service.
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1621964050_e4bc468791");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next are forwarded to the service while it plays this playlist;
                // otherwise only the local selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
                    startService(previousIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Shoutcastradio_1621964050_e4bc468791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Shoutcastradio_1621964050_e4bc468791.this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Shoutcastradio_1621964050_e4bc468791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getShuffleMode and shows the new state as a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist or
                // mode the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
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
    }

    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code of the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
}
