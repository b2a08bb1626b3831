/*
 * Shows a radio station's playlist in a RecyclerView and drives a bound AudioService by sending it
 * start intents for play, pause, stop, previous and next. The playlist is either built in place
 * from resource arrays or loaded, expanded and saved by Radio83225_PlaylistManager; those results
 * come back as local broadcasts to PlaylistManagerReceiver, which replaces currentPlaylist and
 * passes it to the audio service. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so service fields can be null or left
 * over from an earlier binding at any moment. Context-menu items lead to track info dialogs filled
 * by background tasks, a two-step permission flow for setting sounds, sharing, and cache
 * downloads.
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
 * The adapter built in updateList receives this activity as both its item-click and its
 * context-menu listener. Button clicks from the control bar arrive through onClick.
 */
public class Radio83225 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener
{
    /**
     * One static helper shared by every instance of the activity; isParentReachable is its only
     * caller here.
     */
    private static MivorioActivity.ParentChecker activityHelper
            = new MivorioActivity.ParentChecker();

    private static boolean initialized = true;

    /** The Toast message view */
    private Toast toast = null;

    /** The toolbar background color */
    private int toolbarColor;

    /** For posting to the UI thread from the background */
    private final Handler handler = new Handler();

    /** App label */
    int appLabel = -1;

    /** Broadcast receiver for audio service events */
    private AudioServiceReceiver audioReceiver;

    /** Broadcast receiver for set ringtone service */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for playlist manager service */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local Broadcast Manager
     */
    private LocalBroadcastManager broadcastManager;

    /** Text shown as the track title */
    private String statusText;

    /** Whether the instance is being retained across a configuration change */
    private boolean retainingInstance;

    /** Colors of the control bar */
    private int primaryColor = -536870913;
    /**
     * Both control-bar colors start at the same constant. applyToolbarColor replaces them, and
     * onCreate calls it with -1 so that they come from the toolbar theme.
     */
    private int secondaryColor = -536870913;

    /** Connection to the main audio service */
    private AudioService audioService;

    /** Whether audio service is bound */
    private boolean audioServiceBound = false;

    /** Whether we are in process of binding to audio service */
    private boolean bindPending = false;

    /** Whether track can be set as ringtone */
    private boolean ringtoneEnabled = false;

    /** Whether track can be set as notification sound */
    private boolean notificationEnabled = false;

    /** Whether track can be set as alarm sound */
    private boolean alarmEnabled = false;

    /** Whether track can be shared */
    private boolean shareEnabled = true;

    /** Whether "Share" action be shown in toolbar */
    private boolean showShareAction = true;

    /** Which type of ringtone we're in the process of setting */
    private int pendingRingtoneType = -1;
    
    /** Which track we're in the process of setting as a ringtone */
    private int pendingTrackPosition = -1;

    /** Rotation of the default display */
    private int displayRotation = -1;

    /**
     * Broadcast receiver for playlist service events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the manager's action name. LOADED and EXPANDED both pull the manager's
         * static current playlist, apply this activity's repeat and shuffle modes to it and show
         * it. Only LOADED also saves it and refreshes the now-playing views. NOT_LOADED falls back
         * to expanding, and EXPANDED or an expansion ERROR ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action may be null; each comparison puts the constant first, so a null action
            // matches no branch and nothing happens.
            if ("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it has none or plays the current one
                boolean bindPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));

                // The modes are read before currentPlaylist is replaced, because getShuffleMode
                // falls back to currentPlaylist's mode when no preference is stored. getRepeatMode
                // returns OFF, so every loaded playlist starts with repeat off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist is taken from the manager's static getter, not from the intent.
                // When it is null this branch changes nothing, and no save is started.
                Playlist playlist = Radio83225_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // SetPlaylist can already give the service the new playlist and copy its track
                    // index across. The bindPlay step below repeats the hand-off only when the
                    // service held no playlist or the old one.
                    SetPlaylist(currentPlaylist);
                    updateList();

                    // savePlaylist stores currentPlaylist as the manager's current playlist and
                    // asks it to write the same JSON file, so the file now carries the modes
                    // applied above.
                    savePlaylist();

                    // bindPlay was worked out against the playlist that was current before this
                    // load, so the service is switched only when it was idle or playing that older
                    // copy.
                    if (bindPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    // updateNowPlaying acts only when the service is playing currentPlaylist. The
                    // blinker is started again because otherwise only a Paused state broadcast
                    // starts it.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist with the EXPAND action. That action also
                // calls beginProgress, and the progress ends on EXPANDED or ERROR_EXPANDING.
                refreshPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it has none or plays the current one
                boolean bindPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));

                // This branch matches LOADED except that it neither saves here (the EXPAND request
                // asked the manager to save after expanding) nor refreshes the now-playing views.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio83225_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    SetPlaylist(currentPlaylist);
                    updateList();

                    if (bindPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // endProgress runs even when the manager had no playlist, so the refresh spinner
                // started by refreshPlaylist always stops on this broadcast.
                endProgress();
            } else if ("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the shared PlaylistManager key prefix, while the actions
                // carry the station-specific prefix.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf expects the exact name of a PlaylistStatus constant. A missing extra
                    // is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error ends the progress; every other status is ignored
                        // here.
                        case ERROR_EXPANDING:
                            endProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Bound audio cache service */
    private AudioCacheService cacheService;

    /** Whether we are bound to audio cache service */
    private boolean cacheBound;

    /** Playlist loader */
    private CacheListener playlistLoader;

    /** Connection to audio caching service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The binder carries a reference to the cache service, read with serviceRef.get(). On
        // every connect the cache is pointed at the shared cache file, and then the station's own
        // cache file is merged into it and deleted.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83225_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its last value after a disconnect. Only cacheBound goes false,
            // and onStart rebinds when it is false.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /** The playlist we're playing */
    private Playlist currentPlaylist;

    /** Whether playlist can expand (for refresh button) */
    private boolean playlistExpandable;

    /** Current player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** The amount of time in msec between updates when timer is running. */
    private static final long TIMER_INTERVAL = 1000;

    /** Request code for the write settings screen */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** The track title view */
    private TextView trackTitleView;

    /** The current playback time */
    private TextView currentTimeView;

    /**
     * Set in onCreate; updateList, playTrack and the state receiver read recyclerView.getAdapter()
     * without a null check on recyclerView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The buttons are found lazily, here and in setPlaybackControls, because they live in the
     * radio_controls layout inflated from the stub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blinker tick, so it holds the visibility for the next tick.
     */
    private boolean blinkVisible = false;

    /** Blinks the current time while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick sets the time view from blinkVisible and then inverts it. Starting from false,
        // the ticks go INVISIBLE, VISIBLE, INVISIBLE, and so on. The state receiver stops the
        // blinker and forces the view visible again on Stopped, Preparing and Playing.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) visibility = View.VISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /** Whether auto play is enabled when loading and at which track */
    private boolean autoPlayFirst;
    /**
     * -1 means no track was requested. onCreate fills it from the launch intent only on a fresh
     * start, and the first auto-play attempt resets it.
     */
    private int autoPlayTrack = -1;

    /** The track info dialog view */
    private View trackInfoView;

    /** Scroll position of description view */
    int trackInfoScrollY;

    /** Information for track information dialog */
    AudioItem trackInfoItem;

    /**
     * The track info strings are written to the saved state and read back in onCreate, and
     * onPrepareDialog shows each one in its own section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Track information collector task */
    TrackInfoTask trackInfoTask;

    /** Are we currently showing track info? */
    boolean showingTrackInfo;

    /** The last html page we failed to parse metadata from */
    volatile String lastBadHtml;

    /** The refresh action bar item */
    private MenuItem refreshItem;

    /** Whether to start progress when refresh item becomes available */
    private boolean startProgressWhenReady;

    /** Whether need refresh button in action bar */
    private boolean needRefreshAction;

    /**
     * Shows the service position on the seek bar, when there is one, and in the time text, then
     * posts itself again TIMER_INTERVAL later while the service is still playing. Once playback
     * stops, the chain ends after one more update. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // seekBar is copied to a local so the null test and the choice of branch see the
                // same value, since onStop sets the field to null.
                SeekBar sb = seekBar;
                if (sb != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, TIMER_INTERVAL);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the next tick is posted
                    // on the time view instead.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, TIMER_INTERVAL);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must finish first, because the lookups below expect the content views to
        // exist.
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers and unregisters every receiver in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83225_activity_title);

        // The control bar comes from a ViewStub. Using NO_ID as the inflated id leaves the
        // inflated root with the id from the radio_controls layout, and the stub is hidden if
        // inflating returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up after inflation because they exist only inside the controls the
        // stub just inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Fixed size tells the RecyclerView that content changes do not resize it. The linear
        // layout manager is kept so list positions can be saved and restored.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is resolved once and later used as the fallback share text.
        if (appLabel == -1) appLabel = AppLabels.getLabelId(this);

        // Whether track info was being shown or fetched before the restart
        boolean restoringTrackInfo = false;

        // The bundle keys must match the ones written in onSaveInstanceState, including the
        // literal "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // Track info counts as being restored when the dialog was showing or when a fetch item
            // was saved. Either case later makes the playlist load use a maximum age of 0.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before any service connection can update it.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The requested track is taken only on a fresh start, so a rotation does not replay
            // it. With AutoPlayTrack 2 in the intent, the first create stores 2 and a re-create
            // stores -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track auto-plays only on a fresh start that did not come from the playback
        // notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // Initialize playlist
        if (!Radio83225_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the resource arrays decide whether the playlist must be
            // expanded or can be built here.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio83225_track_types, R.array.Radio83225_track_files);
            // A playlist that cannot be expanded is built straight from the four resource arrays
            // with repeat off and the stored shuffle mode. The service receives it in
            // onServiceConnected.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Radio83225/radio_playlist_49";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Radio83225_track_files,
                        R.array.Radio83225_track_titles,
                        R.array.Radio83225_track_descriptions,
                        R.array.Radio83225_track_types);
                trackExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                // updateList shows the new playlist and tries auto-play, which waits for the
                // service when audioService is still null.
                currentPlaylist = trackExpander.build();
                updateList();
            } else {
                // An expandable playlist gets a refresh action and is loaded from its saved JSON
                // file. The maximum age is 86400000 ms, which is 24 hours, or 0 while track info
                // is shown or being restored.
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !restoringTrackInfo
                        ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // a re-create, the values from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio83225_track_types, R.array.Radio83225_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress started before the menu exists only sets startProgressWhenReady;
            // onCreateOptionsMenu starts it once the refresh item is found.
            if (Radio83225_PlaylistManager.isExpanding(this)) {
                beginProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads into the same container again.
        AdManager.loadContentAd(this, ll);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept as the default display's rotation at creation time.
            displayRotation = display.getRotation();
        }

        // Set initial colors of control bar
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        // The player type is read from preferences on every start. The bind intent itself carries
        // the fixed player type 3.
        super.onStart();

        PlayerType newType = PodcastPreferences.getPlayerType(this);
        playerType = newType;
        if (!audioServiceBound && !bindPending) {
            // bindPending is set before bindService, so a second onStart before the connection
            // arrives does not bind twice. onStop clears it.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection switches and merges cache files each time it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field on
        // unregistering, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter receiverFilter
                    = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            // The default category is added to every filter.
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter
                    = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter
                    = new IntentFilter("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this can read the service from
        // the earlier binding before the new connection arrives.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and only when the manager is not already saving or
        // expanding. A playlist built from resources is rebuilt on each create.
        if (playlistExpandable
                && !Radio83225_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset together, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the title view makes updateNowPlaying write the title again, since it sets the
        // title only when trackTitleView is null.
        trackTitleView = null;
        // The Stopped state handler looks the seek bar up again when it is null.
        seekBar = null;

        // Collapses the refresh action so it is not left spinning after the screen stops.
        endProgress();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react to a restart. An expansion that finished while the
        // screen was stopped is run again, and a saved playlist is reloaded with a 24-hour maximum
        // age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83225_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored each time the screen pauses, and updateList
        // scrolls back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over a non-configuration instance, which happens when it is
        // re-created.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The track info task is cancelled and the item dropped so a late result has nothing
        // pending to restore. audioService is set to null here; the unbinding itself happens in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Writes every value onCreate reads back. The fetch item is written only when present,
        // because onCreate treats its presence as a fetch in progress.
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the info dialog is shown; otherwise
        // the last stored value is written as before.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private SharedPreferences getAudioPreferences() {
        // One private preference file holds the PLAYLIST_MODE and REPEAT_MODE keys written by the
        // mode setters.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar with its icon, or removed. The refresh item is
        // kept only when the playlist can be expanded. The menu ends with a three-argument base
        // overload.
        MenuInflater inflater = getMenuInflater();
        int id = R.menu.radio_list_options_menu;

        inflater.inflate(id, menu);

        MenuItem item;

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // With refreshItem now set, beginProgress expands its action view and clears the
            // pending flag.
            if (startProgressWhenReady) {
                beginProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share branch builds its text in priority order: the service's now-playing text plus
        // the uri of a remote item, then the playlist's current item, then the app label. For
        // example, "Song A" from a remote item becomes the listening_to text for "Song A", a
        // space, and the item's uri.
        String message;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String currentTrackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null
                            && currentTrackTitle.length() > 0
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to,
                                currentTrackTitle);
                    } else {
                        currentTrackTitle = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle += " ";
                        }
                        currentTrackTitle += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem item2 = currentPlaylist.getCurrentItem();
                    currentTrackTitle = getListeningToText(item2);
                }
                // An empty text falls back to the listening_to string built around the app label.
                if (currentTrackTitle.length() == 0) {
                    currentTrackTitle = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabel));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before refreshing, because updateList scrolls back to
                // it after the expanded playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83225");
                break;

            case R.id.stop:
                // Stopping goes through a start intent carrying the service's own stop action.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                message = null;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                // handled stays false, so the item is also passed to the base class. A null
                // message means no toast.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                message = null;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise the base class gets the
                // item.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        // Because of the short-circuit, the base class sees only items left unhandled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is ignored; canWriteSettings is checked again instead.
        // When it passes and a request is pending, the flow moves on to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Play hands currentPlaylist to the service and starts it at the current index. Previous
        // and next go to the service only while it plays this playlist; otherwise they just move
        // the local index. The shuffle and repeat indicators cycle their modes and show a toast.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play replaces whatever playlist the service holds. Without a playlist, track
                // index 0 is sent.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                Intent intent
                        = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83225");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent
                        = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent
                        = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another playlist, previous and next move only this playlist's
            // index and redraw the rows; nothing starts playing.
            if (isPlayingCurrent()) {
                Intent intent
                        = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent
                        = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The advance is marked as a manual step.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from getShuffleMode, so a stored preference wins over the
            // playlist's own mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            String message;
            // A missing playlist or repeat mode counts as OFF, so the cycle goes OFF to ONE_TRACK,
            // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode
                    = currentPlaylist != null && currentPlaylist.repeatMode != null
                    ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    message
                            = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message
                            = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message
                            = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void setSoundWithPermission(int type, int position) {
        // Types 1, 2 and 3 stand for ringtone, notification and alarm. The type and position are
        // kept as pending state, and the type doubles as the permission request code so
        // onRequestPermissionsResult can map the answer back. When storage permission is already
        // granted, the sound is set at once and the pending state is cleared.
        this.pendingRingtoneType = type;
        this.pendingTrackPosition = position;
        int check = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android says a rationale should be shown, the user must confirm first. The
                // request code is read from pendingRingtoneType at the moment OK is pressed.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83225.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio83225.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // For example, type 2 with position 5 sets track 5 as the notification sound.
            switch (type) {
                case 1:
                    startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackPosition = -1;
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by the button constant. The
        // cancel listener covers back presses and taps outside the dialog.
        android.support.v7.app.AlertDialog dlg
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    private void loadPlaylist(long maxAge) {
        // Intent to start the service
        Intent intent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.action.LOAD", null,
                this, Radio83225_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83225_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshPlaylist() {
        // Intent to start the service
        Intent intent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83225_PlaylistManager.class);
        // The manager's current playlist is set to one with the same id, modes and owner but with
        // no tracks added here. The four resource array ids travel in the intent instead.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Radio83225/radio_playlist_49";
        playlistExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Radio83225_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83225_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83225_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83225_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83225_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83225_playlist.json");
        // The manager is asked to save after expanding, so onStop skips its own save while it is
        // busy.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress ends on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        beginProgress();
    }

    private void savePlaylist() {
        // Intent to start the service
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83225.PlaylistManager.action.SAVE", null, this,
                Radio83225_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83225_playlist.json");
        // The manager takes the playlist from its static field, so the field is set before the
        // SAVE request is sent.
        Radio83225_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /** Hands the playlist to the audio service, keeping its current track where possible */
    private void SetPlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist. When the service holds a playlist that
        // differs from currentPlaylist but is the same as the new one, the service's track is
        // carried over: its own index when that still matches its current item, otherwise a search
        // by item and then by uri.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // The service keeps an unrelated playlist as it is: no state is copied and
                        // no hand-off happens.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service plays item X but its playlist index is -1, and
                    // the new playlist has X at 3, the new playlist's current index becomes 3.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // it equals currentPlaylist.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to this playlist and to the service's playlist, which can be different
        // objects. Its name is stored with commit, which writes synchronously, and getShuffleMode
        // reads it back first.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service applies the repeat mode through its own setter. REPEAT_MODE is written here,
        // but getRepeatMode returns OFF without reading it, so a later load or expand sets repeat
        // to OFF again.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode is chosen in order: the stored preference, then this playlist's mode, then the
        // service's mode, then SEQUENTIAL. For example, a stored "SHUFFLE" wins even when the
        // playlist is sequential. valueOf needs the stored text to be a constant name, which
        // setShuffleMode's mode.name() provides.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void startSetSound(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones. Each failure shows its own toast. On success
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live stream as any kind of sound
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio; notification and alarm sounds skip this check.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings is granted at install time, so only newer
        // versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // Without a telephony manager the device is treated as having a phone. Otherwise any phone
        // type other than NONE counts.
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its label. Any other value throws, so callers pass only
        // the three types used by startSetSound.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    private void showMessage(String message) {
        // One Toast is reused, so a new message replaces the one on screen instead of queueing
        // behind it. It is created lazily with empty text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getListeningToText(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts that are present, then appends
        // the uri for remote items. Without a title, the uri alone is used. For example, title
        // "Morning", artist "Ann" and year "1999" give "Morning (Ann, 1999)". The result always
        // goes through the listening_to format.
        String listeningTo = "";
        if (item != null) {
            String itemName = item.title;
            if (itemName == null) itemName = "";
            if (itemName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The local named genre holds the item's year.
                String genre = item.year;

                boolean hasArtist
                        = artist != null && artist.length() > 0;
                boolean hasAlbum
                        = album != null && album.length() > 0;
                boolean hasGenre
                        = genre != null && genre.length() > 0;

                if (hasArtist || hasAlbum || hasGenre) {
                    itemName += " (";
                    if (hasArtist) {
                        itemName += artist;
                        if (hasAlbum) {
                            itemName += ", ";
                            itemName += album;
                        }
                        if (hasGenre) {
                            itemName += ", ";
                            itemName += genre;
                        }
                    } else if (hasAlbum) {
                        itemName += album;
                        if (hasGenre) {
                            itemName += ", ";
                            itemName += genre;
                        }
                    } else if (hasGenre) {
                        itemName += genre;
                    }
                    itemName += ")";
                }
                if (item.isRemote()) {
                    if (itemName.length() > 0) itemName += " ";
                    itemName += item.uri;
                }
            } else {
                itemName = item.uri;
                if (itemName == null) itemName = "";
            }
            listeningTo = itemName;
        }
        return getString(R.string.listening_to, listeningTo);
    }

    private void applyToolbarColor(int paletteColor) {
        // -1 asks for the toolbar theme's primary color; any other value is used as given. When
        // the theme attribute resolves to 0 and -1 was passed, primaryColor keeps its previous
        // value.
        if (paletteColor == -1) {
            int paletteTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                paletteColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, paletteTheme));
                primaryColor = paletteColor;
            }
        } else {
            primaryColor = paletteColor;
        }
        // The secondary color defaults to the primary and is replaced when a toolbar theme exists.
        secondaryColor = primaryColor;

        int paletteTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, paletteTheme),
                    primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only the icon's shape takes the
        // primary color; the title and time text get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Set track title */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the title survives in the saved
        // state and is shown again on re-create.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView
                    = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /** Set current time string */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            // The time view is looked up lazily; the blinker and the progress updater use this
            // same field.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /** Whether the cached file with the given name exists */
    private boolean cachedFileExists(String filename) {
        // Needs a bound cache service and a non-empty name; the file path comes from the service's
        // getCachedPath.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    /** The seekbar for track position */
    private SeekBar seekBar;

    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts
     * and mirrors them in the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is dropped unless the service is playing currentPlaylist, errors included.
         * Stopped resets the position and shows play; Preparing and Playing stop the blink; Paused
         * starts it. After any state change the rows are redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateString
                        = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Passing false always shows the play button and hides pause.
                        setPlaybackControls(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // For example, a title "Song A" is cleared to "" on stop, while a title
                        // already equal to no_track is left as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // With true, pause is shown only when the service plays this playlist.
                        setPlaybackControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Update track title and current time
                        updateNowPlaying();

                        setPlaybackControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        setPlaybackControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so they show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle
                        = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while stopped
                // blanks the title instead, unless the title is already no_track, so a stopped
                // player does not show the old track name again.
                if ((trackTitle == null || trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // Don't reset track title after clear
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String message
                        = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder)
        {
            // After binding, the two playlists are reconciled. A non-empty service playlist that
            // is the same as currentPlaylist replaces it, so both share one object. A service
            // without a playlist, or with an empty one, receives currentPlaylist. A different
            // non-empty playlist is left alone. Then any pending auto-play runs once.
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioService
                    = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            updateNowPlaying();
            // The blink is restarted here because a pause may have happened while no receiver was
            // registered.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSameAs(playlist)) {
                        // Adopting the service's object keeps the index and state it already
                        // tracks, and the adapter switches to that object too.
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter2) adapter).setPlaylist(playlist);
                        }
                    }
                } else {
                    // Service has no playlist yet, hand it ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Worked out after any hand-off, so a paused service that has just received
                // currentPlaylist is not idle and only a stopped one is. For example, with
                // autoPlayTrack 2 and a stopped service, track 2 plays.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused()
                        && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                // The requested track takes precedence over the first track, and both flags are
                // cleared after this one try, even when the service was busy.
                if (autoPlayTrack >= 0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (idle) playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService keeps its last value and bindPending stays set; onStop unbinds based on
            // audioServiceBound.
            audioServiceBound = false;
        }
    };

    private void setPlaybackControls(boolean usePlayPause) {
        // Pause is shown only when usePlayPause is true and the service plays this playlist. For
        // example, Playing on another playlist still shows play.
        boolean playing = usePlayPause && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        ImageButton button = playButton;
        if (button != null) {
            if (playing) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        button = pauseButton;
        if (button != null) {
            if (playing) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    private void updateList() {
        // The adapter is created once, with this activity as both listeners and the station's row
        // layout; later calls only swap its playlist. Scrolling to the saved position happens
        // after that.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter
                    = new PlaylistAdapter2(this,
                        this,
                        this,
                        currentPlaylist, R.layout.audio_list_row_radio83225);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter
                    = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        // Auto-play here mirrors onServiceConnected and waits for the service when it is not yet
        // bound. Both flags are cleared after a try, and when neither is set the method returns
        // without touching them.
        if (currentPlaylist != null && audioService != null) {
            boolean playingCurrent;
            if (autoPlayTrack >= 0) {
                playingCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                playingCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrent))
                {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void restoreListPosition() {
        // The position lives in activity-private preferences under listIndex; 0 is used when
        // nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int oldIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            // The playlist's state name and current index are stored alongside.
            int listIndex
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types setSoundWithPermission used. A grant sets
        // the sound at the pending position; any other code goes to the base class. The pending
        // state is cleared in every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated in onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView textView
                        = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView sv
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the description's new text has
                            // been laid out; scrolling at once would use the old height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_WAIT_TRACK_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml is not fetched again; the
                        // dialog is shown with empty metadata instead.
                        if (isNotLastBad(item.uri)) {
                            trackInfoItem = item;
                            AudioItemListener listener
                                    = new AudioItemListener(
                                            Radio83225.this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener
                                = new TrackInfoCallback(Radio83225.this, item);
                        // Assets are opened from the app package with the playlist folder
                        // prefixed. For example, folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String folderPath = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folderPath != null
                                        && !"".equals(folderPath))
                                {
                                    filePath = folderPath
                                            + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(
                                            Radio83225.this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the error runnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new Radio83225TrackInfoErrorRunnable(Radio83225.this));
                    }
                }
                break;

            default:
                break;
        }
    }

    // The track-info steps TrackInfoCallback and TrackInfoRunnable call by name.
    void dismissTrackInfoTask() {
        // Clearing both fields keeps onSaveInstanceState from recording a fetch as still in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Only the description's scroll offset is reset, so the next dialog opens at the top.
     */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The station's own track-info code has no step here.
    }

    /** Fills in the track info fields and shows the track info dialog */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // The fetch state is cleared right away. The dialog fields are filled on the UI thread
        // through the handler, because callers may be running elsewhere.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed, not just dismissed, so the next showDialog
                    // builds it again.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    String shoutcastString;
                    // Empty metadata is recognised by identity with StreamMetadata.empty().
                    if (info != null && info != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title is added under the station title with a blank line between
                        // them. With "Station" and "Song", the title is "Station", an empty line,
                        // then "Song".
                        String title = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine
                                    + info.getSongTitle()
                                : item.title;
                        trackInfoTitle = title;
                        // Any non-zero status counts as online.
                        boolean listening = info.status != 0;
                        String online = getString(listening
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        int currentListeners = info.currentListeners;
                        // uniqueListeners fills the second slot of the current-listeners string.
                        int maxListeners = info.uniqueListeners;
                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                currentListeners, maxListeners);
                        int peakListeners = info.peakListeners;
                        String peak = getString(R.string.metadata_peak_listeners,
                                peakListeners);
                        int maxListenersSetting = info.maxListeners;
                        String max = getString(R.string.metadata_max_listeners,
                                maxListenersSetting);
                        int bitrate = info.bitrate;
                        String bitrateString = getString(
                                R.string.metadata_bitrate, bitrate);
                        // Five stats lines are joined with the system line separator into the
                        // Shoutcast section.
                        shoutcastString = online + newLine
                                + listeners + newLine
                                + peak + newLine
                                + max + newLine
                                + bitrateString;
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastString = "";
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills nothing otherwise.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBad(String html) {
        // False for a null uri or one equal to lastBadHtml; true otherwise.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a missing adapter position, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83225");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position, and its group id names the action;
        // onContextItemSelected reads both back. Track info is offered only for a real item, and
        // ringtone only with a phone radio.
        Playlist playlist = currentPlaylist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO,
                        position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone, notification and alarm flags start false, and share starts true.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE,
                        position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_TONE,
                        position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_TONE,
                        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE,
                        position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id picks the branch. Handled branches
        // fall through to return true; unknown groups go to the base class.
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    // showDialog builds the wait dialog, and onPrepareDialog then starts the fetch
                    // for this item.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_WAIT_TRACK_INFO);
                }
            }
            return true;
        } else if (groupId == CONTEXT_MENU_RINGTONE) {
            if (ringtoneEnabled) {
                // Without write-settings access, the user is sent to the system screen first, and
                // onActivityResult continues with the storage permission step. For example,
                // ringtone on row 4 calls requestWriteSettings with 1 and 4.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, id);
                } else {
                    requestWriteSettings(1, id);
                }
            }
            return true;
        } else if (groupId == CONTEXT_MENU_NOTIFICATION_TONE) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, id);
                } else {
                    requestWriteSettings(2, id);
                }
            }
            return true;
        } else if (groupId == CONTEXT_MENU_ALARM_TONE) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, id);
                } else {
                    requestWriteSettings(3, id);
                }
            }
            return true;
        } else if (groupId == CONTEXT_MENU_SHARE) {
            Intent intent = null;
            if (shareEnabled) {
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The share text is built the same way as the toolbar fallback, but from
                        // the selected row instead of the current track.
                        String message = getListeningToText(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, appLabel));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(
                                this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) startActivity(intent);
            }
        } else if (groupId == CONTEXT_MENU_TRACK_CACHED_PLAY) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                // Only downloadable items that are not live streams can be downloaded and then
                // played.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each pending intent gets its own request code, because Android treats
                    // pending intents that differ only in extras as the same one and would reuse
                    // the earlier one.
                    int requestCode = RequestCodes.next();
                    String title = audioItem.title;
                    // Intent that plays the track once it has been downloaded
                    Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio83225_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                    }
                    // A pending LOAD intent goes with the play intent, so the playlist file can be
                    // reloaded when the download finishes.
                    Intent loadIntent = Radio83225_PlaylistManager.createLoadIntent(this,
                            "Radio83225_playlist.json");
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD start
                        // intent carries the uri, AUTOPLAY set to true and the play pending
                        // intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                    service);
                            startService(cacheIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83225");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == CONTEXT_MENU_TRACK_PLAY
                || groupId == CONTEXT_MENU_TRACK_TITLE)
        {
            // Play and title entries start the track directly, like a row click.
            playTrack(id);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83225");
        } else if (groupId == CONTEXT_MENU_TRACK_PLAY_PAUSE_BUTTON) {
            // Pause and stop act only when the service plays this playlist and this row is its
            // current track.
            if (audioService != null && currentPlaylist != null
                    && (currentPlaylist.isSameAs(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(id)))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent
                        = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (groupId == CONTEXT_MENU_TRACK_STOP_BUTTON) {
            if (audioService != null && currentPlaylist != null
                    && (currentPlaylist.isSameAs(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(id)))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent
                        = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (groupId == CONTEXT_MENU_TRACK_RESET_PLAY_POSITION_BUTTON) {
            boolean updatePlaylist = false;
            // On the current track the player's position is reset along with the cached progress;
            // on any other row only the cached progress is reset, which needs a bound cache
            // service. The rows are redrawn whenever something was reset.
            if (audioService != null && currentPlaylist != null) {
                if (currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(id), 0);
                    }
                    updatePlaylist = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(currentPlaylist.getUri(id), 0);
                    updatePlaylist = true;
                }
                if (updatePlaylist) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == CONTEXT_MENU_TRACK_QUEUE_BUTTON) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    // Queuing uses the bound service when there is one; otherwise a DOWNLOAD start
                    // intent with AUTOPLAY set to false.
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        AudioCacheService service = cacheService;
                        if (service != null) {
                            service.requestDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent
                                    = new Intent(
                                    "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
        } else if (groupId == CONTEXT_MENU_TRACK_CANCEL_BUTTON) {
            Playlist playlist = currentPlaylist;
            AudioCacheService service = cacheService;
            // Cancelling needs a bound cache service; there is no start-intent fallback here.
            if (playlist != null && service != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if (groupId == CONTEXT_MENU_TRACK_DELETE_BUTTON) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    AudioCacheService service = cacheService;
                    // Deleting falls back to a DELETE start intent when the cache service is not
                    // bound.
                    if (service != null) {
                        service.deleteFile(audioItem.uri);
                    } else {
                        Intent cacheIntent
                                = new Intent(
                                "com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }
    /**
     * Group ids for the context menu; onContextItemSelected tells actions apart by group id alone,
     * so the values must stay distinct.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_TRACK_CACHED_PLAY = 11;
    private static final int CONTEXT_MENU_TRACK_PLAY = 14;
    private static final int CONTEXT_MENU_TRACK_TITLE = 15;
    private static final int CONTEXT_MENU_TRACK_PLAY_PAUSE_BUTTON = 16;
    private static final int CONTEXT_MENU_TRACK_STOP_BUTTON = 17;
    private static final int CONTEXT_MENU_TRACK_RESET_PLAY_POSITION_BUTTON = 18;
    private static final int CONTEXT_MENU_TRACK_QUEUE_BUTTON = 12;
    private static final int CONTEXT_MENU_TRACK_CANCEL_BUTTON = 13;
    private static final int CONTEXT_MENU_TRACK_DELETE_BUTTON = 19;

    /**
     * The ringtone, notification and alarm groups use 1 to 3, the same numbers as the sound types
     * passed to setSoundWithPermission, although the code passes those types as literals.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_TONE = 2;
    private static final int CONTEXT_MENU_ALARM_TONE = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used as the toolbar title.
        return getString(R.string.Radio83225_activity_title);
    }

    private static String getEventPrefix() {
        // "Radio" in lower case plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate looks up music_controls, recycler and contentAdLayout in the views this layout
        // provides.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same container onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar as it is. The foreground color goes to
        // applyToolbarColor, where -1 means the theme's primary color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Starts playback of the given track */
    private void playTrack(int position) {
        // The index is set before the adapter lookup, so it stays moved even when no item is found
        // and nothing plays. Without a service, only the index changes.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem == null) return;
        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updateNowPlaying write the new title.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and the connection then
            // updates the views. When bound, they are updated now.
            if (!audioServiceBound) {
                bindPending = true;
                bindService(intent,
                        audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void updateNowPlaying() {
        // Acts only while the service plays currentPlaylist. The title is written only when the
        // view reference was dropped, and a running player restarts the one-second updater chain.
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTrackTitle);
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 shows as "0:00"; for example, 75000 goes through
                // TimeFormatter.format.
                setCurrentTime(currentPosition != -1
                        ? TimeFormatter.format(currentPosition)
                        : "0:00");

                // Update now when restarting activity
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(
                            progressUpdater, TIMER_INTERVAL);
                }
            } else {
                setCurrentTime("0:00");
            }
            // The play or pause button follows isPlaying, so Preparing shows play here.
            setPlaybackControls(audioService.isPlaying());
        }
    }

    private boolean isPlayingCurrent() {
        // Both fields are copied once so the null checks and the comparison see the same objects.
        AudioService service = audioService;
        Playlist currentPlaying = currentPlaylist;
        return service != null
                && currentPlaying != null
                && currentPlaying.isSameAs(service.getPlaylist());
    }

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is inflated once per dialog and kept in trackInfoView for onPrepareDialog.
        // Pressing OK or cancelling clears showingTrackInfo. The wait dialog is indeterminate.
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView
                        = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Radio83225.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio83225.this.showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the wait dialog cancels the running fetch and removes
                                // the dialog, so a later request builds it again. With no task
                                // running, nothing happens.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    private void beginProgress() {
        // With a refresh item, its action view is expanded and the flag is cleared; without one,
        // the flag is set so onCreateOptionsMenu starts the progress later. For example, a call
        // before the menu exists leaves startProgressWhenReady true.
        boolean done = true;
        MenuItem refreshItem = this.refreshItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            done = false;
        }
        this.startProgressWhenReady = done;
    }

    private void endProgress() {
        MenuItem refreshItem = this.refreshItem;
        // The flag is cleared whether or not an item existed, so a later menu build does not
        // restart the progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void requestWriteSettings(int type, int position) {
        // The type and position wait in the pending fields while the user visits the settings
        // screen. OK opens the system write-settings page for this package, and the result comes
        // back to onActivityResult under REQUEST_WRITE_SETTINGS.
        this.pendingRingtoneType = type;
        this.pendingTrackPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent writeIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(writeIntent,
                                        REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /** Brings the cache states of the playlist items in line with the files and the player */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * doInBackground reads through this field without a null check, so it has to be assigned
         * before execute.
         */
        Radio83225 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                // Only the connected state decides whether queued items are requested again.
                boolean networkOK = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean current = activity.currentPlaylist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with the
                    // empty item, so no row counts as current.
                    AudioItem audioItem = current
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;

                        String mediaUri = item.uri;
                        boolean isCurrent = item.isSameAs(audioItem);
                        if (activity.cacheService.isInCache(mediaUri)) {
                            CacheItem cacheItem
                                    = activity.cacheService.getCacheItem(mediaUri);
                            // A complete item keeps its flag only when its cached file exists. A
                            // DOWNLOADED item that isn't complete is marked complete under the
                            // same test, or else reset to NONE.
                            if (cacheItem.complete) {
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(mediaUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(mediaUri, true);
                                } else {
                                    activity.cacheService.setStatus(mediaUri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state
                                    = cacheItem.state;
                            // For example, a QUEUED downloadable item is requested again only when
                            // the network is connected; live streams never are.
                            if (networkOK
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            }
                            else if ((state
                                    == CacheItem.CacheState.PLAYING
                                    || state
                                    == CacheItem.CacheState.STREAMING)
                                    && (!current || !isCurrent)) {
                                // Only the current item can be playing
                                activity.cacheService.setStatus(
                                        mediaUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped player leaves it unchanged.
                        if (current && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(mediaUri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // unchanged.
                    int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;

                        String mediaUri = item.uri;
                        if (activity.cacheService.isInCache(mediaUri)) {
                            CacheItem cacheItem
                                    = activity.cacheService.getCacheItem(mediaUri);
                            if (cacheItem.complete) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setComplete(mediaUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(mediaUri, true);
                                } else {
                                    activity.cacheService.setStatus(mediaUri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Return whether any cache state changed
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread and redraws the rows only when a state changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
