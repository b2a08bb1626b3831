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
import android.graphics.Color;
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
 * Serves as its own button listener and as the item-click and context-menu listener of
 * PlaylistAdapter2; refreshList passes this activity for all three roles when it creates the
 * adapter.
 */
public class Radio83203 extends MivorioActivity 
implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppLabels.getLabelId; share text falls back to
     * AppLabels.getLabel for this index when no track text can be built.
     */
    int themeIndex = -1;
    /**
     * Ringtone request kind (1 ringtone, 2 notification sound, 3 alarm, as mapped in
     * requestRingtoneSet) kept across a permission dialog or the write-settings screen, together
     * with pendingTrackIndex; -1 in both means no request is pending, and the result, cancel and
     * refusal paths reset them.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Playback control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces it with the theme or
     * toolbar color.
     */
    private int primaryColor = Color.WHITE & 0xdfffffff;
    private int toolbarSwatch;
    private int accentColor = Color.WHITE & 0xdfffffff;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected swaps in the service's own instance when
     * both describe the same playlist, and the manager broadcasts replace it with the loaded or
     * expanded one.
     */
    private Playlist playlist;
    /**
     * True only for a fresh launch that did not come from the notification; cleared once
     * refreshList or onServiceConnected has had its chance to start track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a retained object before recreation and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    private AudioService audioService;
    /**
     * Connection for the AudioService bound in onStart or by playTrack; Android calls its methods
     * on the main thread.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so a track already playing from an earlier session
            // shows its title and time as soon as the service is known.
            updatePlaybackUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track on this playlist makes the current time blink, as the Paused
                // broadcast does.
                if (blinkRunner != null)
                    blinkRunner.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service is given this playlist without auto-play, so it has something to
                // play when the play button or a row is tapped.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance so current index and playback state are shared rather
                    // than kept twice, and the adapter is pointed at that instance too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over plain auto-play on
                // start. As in refreshList, playback starts only when the service is stopped, or
                // paused on a different playlist. Both flags are cleared here so that
                // refreshList, running after a later playlist load, does not start playback a
                // second time.
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so a paused track
                // is not replaced by the launch track.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlistIsSame;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService, bound in onStart whenever it is not bound yet.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Runs on every connect: the service is switched to the shared "audio_cache.dat" file
            // first, and only then is this activity's own "Radio83203_cache.dat" handed to
            // mergeAndDelete.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83203_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending loader is dropped together with the binding.
            pendingLoader = null;
        }
    };
    /**
     * Background cache reconciliation; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    private CacheListener pendingLoader;
    /**
     * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still on its
     * way. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags that gate the context menu: the ringtone, notification and alarm entries are added,
     * and their actions run, only when the matching flag is true; sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
     * removed.
     */
    private boolean shareMenuAllowed = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    // Updates the seek bar and time text once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar both the bar and the text are updated and the repost goes
                // through the bar; without one only the text changes.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Visibility that the next blink tick applies.
     */
    private boolean timeBlinkVisible = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Built during construction with no looper given, so it posts to the thread that created the
     * activity; showTrackInfo and onPrepareDialog use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle; saved in onSaveInstanceState, restored in onCreate, and
     * compared with the no_track string by the Stopped and NOW_PLAYING_TEXT_CHANGED handlers.
     */
    private String statusText;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the launch intent extra AutoPlayTrack, read only when there is no saved
     * state; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83203_activity_title);
        // The controls live in a ViewStub filled with radio_controls; with NO_ID as inflated id,
        // the inflated root keeps whatever id its own layout gives it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden so it takes no room.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is optional in the layout; only the ones found get this activity as click
        // listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relaying out itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppLabels.getLabelId(this);
        }

        // Restore settings and state
        boolean gettingTrackInfo = false;
        // Restores info-dialog, status and refresh state. gettingTrackInfo turns true when the
        // info dialog was showing or a lookup was pending, and it makes the playlist load below
        // pass a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status text goes back onto the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            need_refresh_action = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean notificationContent = false;
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the launch track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationContent = intent.getBooleanExtra("fromNotification", false);
        }
        // A start from the notification does not auto-play, and neither does a recreation from
        // saved state.
        autoPlayOnStart = savedInstanceState == null && !notificationContent;

        // If the manager is already loading, no second request is sent; its PLAYLIST_LOADED
        // broadcast delivers the result through PlaylistManagerReceiver.
        if (!Radio83203_PlaylistManager.isLoading(this)) {
            // isExpandable looks at the track types and files arrays; an expandable playlist goes
            // through the manager, and a plain one is built here directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83203_track_types, R.array.Radio83203_track_files);
            if (playlistExpandable) {
                need_refresh_action = true;
                // The one-day age is 24*60*60*1000 = 86,400,000 ms; 0 is passed when the info
                // dialog was involved.
                loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000L);
            }
            else {
                // The expander copies the files, titles, descriptions and types arrays into
                // tracks; the id is the same one expandPlaylist gives its shell.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio83203/radio_playlist_23";
                expander = expander.addTracks(this,
                        R.array.Radio83203_track_files,
                        R.array.Radio83203_track_titles,
                        R.array.Radio83203_track_descriptions,
                        R.array.Radio83203_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Shows the built list right away and, if a service is already bound, may start
                // auto-play.
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored values stand.
                playlistExpandable =
                        need_refresh_action = Playlist.isExpandable(this,
                                R.array.Radio83203_track_types, R.array.Radio83203_track_files);
            }
            // A running expansion asks for the refresh spinner; with no menu yet the request is
            // kept in progressWhenReady.
            if (Radio83203_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad_content = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this step.
        AdManager.loadContentAd(this, ad_content);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 is the int value of Color.WHITE (0xFFFFFFFF), so applyToolbarColor takes its theme
        // branch and tints the controls with the theme's primary color.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start cycle; the START action and the player type extra travel
        // with the bind intent, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start that finds it unbound; its connection callback
        // then switches and merges the cache files.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start/stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until the service has connected and plays this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist involves the manager. EXPANDED status sends a fresh expand
        // request and skips the load; SAVED reloads the file unless it is younger than one day
        // (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83203_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24*60*60*1000L);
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
        // Stores the first fully visible row so restoreScrollPosition can return to it.
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio83203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels with interruption; CacheSyncTask also checks isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBound and bindRequested are reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes setTrackTitle look the title up again; updatePlaybackUi
        // rewrites the title only while trackTitleView is null, so this also forces a fresh title
        // after restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and drops any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info lookup and drops the pending item and the service
        // reference before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When allowed, share is pinned to the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept for the spinner, and a spinner asked for before the menu existed
        // (progressWhenReady) starts now. Without a refresh action the item is removed and the
        // reference cleared.
        if (need_refresh_action) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info view and dialog 3 the lookup progress; onPrepareDialog fills
        // or starts each of them.
        switch (id) {
            case 2:
                // A new info view is inflated each time the dialog is created; onPrepareDialog
                // fills it and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not reported as open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the lookup and removes the dialog, so the next
                    // showDialog(3) creates it anew and onPrepareDialog starts a new lookup.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries carry the track index as item id and the action as group id, as
        // onCreateItemContextMenu adds them; -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1-3 set a ringtone, notification sound or alarm; without write-settings
            // access the user is sent to the settings screen first, and the request resumes in
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtoneSet(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtoneSet(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtoneSet(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            // Shares the text from buildTrackText; a missing playlist or item shows an error toast
            // instead of opening the share sheet.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    int messageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String share = buildTrackText(audioItem);
                            // Fallback for empty text: the app label for themeIndex.
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
            // starts the lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                {
                    // Download and play
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote, non-live items are downloaded.
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream())
                        break;
                    // The play intent and the load intent each get their own request code from
                    // RequestCodes.next(), so the system keeps them as separate PendingIntents
                    // instead of matching one to the other.
                    int startServiceRequest = RequestCodes.next();
                    String title = audioItem.title;
                    // The play intent names the track, player type, playlist id and the manager's
                    // action prefix, and carries a PendingIntent for the manager's load of
                    // Radio83203_playlist.json.
                    Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio83203_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio83203_PlaylistManager.createLoadIntent(this, "Radio83203_playlist.json");
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent playIntent = PendingIntent.getService(this, startServiceRequest, intent, 0);
                    if (playIntent == null) {
                        int messageId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // With the cache service bound the download is requested directly with the
                    // play intent; otherwise a DOWNLOAD intent starts the service with AUTOPLAY
                    // true and the same play intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83203");
                }
                break;
            case 12:
                {
                    // Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download only: the same remote, non-live rule, with AUTOPLAY false when
                        // the service has to be started by intent.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs both a playlist and the bound cache service; without
            // them nothing happens.
            case 13:
                {
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both groups play the chosen track and log a play event.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83203");
                break;
            // Pause and stop act only when the service holds this playlist and the menu's track is
            // its current one, so another row's menu cannot interrupt the playing track.
            case 16:
                {
                    // Pause
                    boolean pause = false;
                    if (audioService != null &&
                            playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(index)) {
                            pause = true;
                        }
                    }
                    if (pause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Radio83203.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                {
                    // Stop playing
                    boolean stop = false;
                    if (audioService != null &&
                            playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(index)) {
                            stop = true;
                        }
                    }
                    if (stop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Radio83203.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets saved progress to 0 in the cache; for the current track the service position
            // is reset as well. The list is redrawn only when one of these changes happened.
            case 18:
                {
                    // Reset the saved playback progress of the track
                    if (audioService != null &&
                            playlist != null) {
                        boolean restart = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(index)) {
                            restart = true;
                        }
                        boolean updateUi = false;
                        if (restart) {
                            // Stop playing first
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateUi = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                updateUi = true;
                            }
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                {
                    // Delete download from cache
                    if (playlist != null) {
                        // Deletes the cached download, directly through the bound service or by
                        // starting it with a DELETE intent.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // True for every group above, even when a guard flag or a missing playlist made the action
        // do nothing.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu. The info entry (group 6) needs a real item; ringtone (1)
        // also needs telephony, while notification (2), alarm (3) and share (4) depend only on
        // their flags.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83203");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id=v.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service and starts at its current index, or
                // at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83203");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next: while the service plays this playlist the service moves the
                // track; otherwise only the local cursor moves and the list is redrawn, without
                // playing anything.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SHUFFLE and SEQUENTIAL, starting from the playlist's mode, or
                // from getPlaylistMode when there is no playlist.
                Playlist.ShuffleMode currentShuffle = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                if (currentShuffle != Playlist.ShuffleMode.SHUFFLE) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.share:
            {
                // Share text prefers the service's now-playing text, unless empty or equal to
                // no_track, plus the URI of a remote current item; next the local current item
                // through buildTrackText; last the app label. Example: now playing "A" on remote
                // item u gives listening_to("A") followed by " u".
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildTrackText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
            }
            break;
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat choices count as handled only with a playlist; otherwise the base class also
            // receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle choices leave handled false, so super.onOptionsItemSelected is called for
            // them as well.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the scroll position before the list is replaced, then asks the manager for a
            // fresh expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83203");
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If write-settings access
        // is now granted, the pending ringtone request resumes; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtoneSet(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1-3 are the ringtone kinds passed to requestPermissions. An empty
        // grantResults, as after a cancelled request, sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the reads in onCreate. A pending lookup item is stored so
        // gettingTrackInfo in onCreate can see that a lookup was under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", need_refresh_action);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content-ad load from onCreate when the base class triggers a delayed load.
        LinearLayout ad_content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad_content);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Hands the manager an empty playlist shell (id, modes, owner class) through its static
        // slot, plus the resource ids of the four track arrays and the file name. The shell is
        // stored before startService, and the answer comes back as PLAYLIST_EXPANDED or an ERROR
        // broadcast for PlaylistManagerReceiver.
        final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83203_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio83203/radio_playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83203_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83203_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83203_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83203_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83203_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83203_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.action.SAVE",
                null, this, Radio83203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83203_playlist.json");
        // The playlist travels through the manager's static slot, not the intent, so it is set
        // before startService.
        Radio83203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Shared preferences for shuffle and repeat modes, separate from the activity-private
        // getPreferences file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs rather than identity; false while there is no service reference
        // or no playlist.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Row 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. Playback state and current track are stored alongside when a
            // playlist exists, and commit writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        // The local cursor moves first, even if nothing plays below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        // Plays only when the adapter has a row at index and a service reference exists.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi reread the now-playing text.
            trackTitleView = null;
            // When a service reference remains but the binding is gone, the play intent is also
            // used to bind again; onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi() {
        // Only for this playlist. The title is rewritten only when trackTitleView is null, as
        // after playTrack or onStop, and while playing the one-second progress loop is started.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist; play and pause always take opposite
        // visibilities.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Brings a newly loaded playlist in line with the one the audio service is using
    private void applyLoadedPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the screen's current one, only the playback
                // state is copied below. Otherwise the service must hold the same playlist as the
                // loaded one, or the service is left untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is looked up in the loaded list by item,
                    // then by URI. Example: current URI u at index 4 of the old list and index 6
                    // of the loaded one gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded playlist's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the loaded playlist before the service
                // switches to it.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // Null or empty names count as absent; otherwise the file at the service's cached path
        // must exist. CacheSyncTask calls this from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent)
    {
        // A white swatch leaves the controls' background alone; the accent goes on to
        // applyToolbarColor, where white means the theme color.
        if (swatch != Color.WHITE) {
            toolbarSwatch = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(accent);
    }

    private void applyToolbarColor(int newColor) {
        // White selects the primary color of the toolbar theme when that theme attribute resolves;
        // any other color is used as given. accentColor is then derived through the themed
        // secondary color, and play, pause, stop, title and time are tinted with primaryColor.
        if (newColor == Color.WHITE) {
            int controlTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (controlTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, controlTheme);
                newColor = primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            primaryColor = newColor;
        }
        accentColor = primaryColor;
        int controlTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (controlTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, controlTheme);
            accentColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauze = (ImageView) findViewById(R.id.pause);
        if (pauze != null)
            pauze.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean canWriteSettings() {
        // Writing system settings is a runtime grant from Android 6.0 (API 23); older versions
        // need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void requestRingtoneSet(int requestCode, int index) {
        // The request is stored first so the permission callbacks can resume it. Without storage
        // permission it either explains first in a rationale dialog or asks directly, and the
        // answer arrives in onRequestPermissionsResult under requestCode.
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequestCode, which equals
                                        // requestCode at this point.
                                        ActivityCompat.requestPermissions(Radio83203.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // With permission already held the tone is set now and the pending request cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means there
        // is none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick mode toggles replace its text instead of queueing new
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        // Confirm opens the system write-settings screen for this package with request code 50;
        // cancel or dismiss clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogInterface,
                                   DialogInterface.OnCancelListener cancelInterface) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogInterface)
                .setNegativeButton(android.R.string.cancel, dialogInterface)
                .setOnCancelListener(cancelInterface)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setAsRingtone(int index, int type) {
        // Checks in order: storage mounted, playlist present, valid item, not a live stream, and
        // telephony for the ringtone type, each failure with its own toast. The service gets the
        // item, the playlist folder and the RingtoneManager type, and answers with
        // SetRingtoneReceiver's actions.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).
                    show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        int msgId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; the callers in this class pass
                // only those.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(msgId);
    }

    /**
     * Refresh menu item, or null before the menu is built and when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made while there was no menu item; saved across recreation and honoured by
     * onCreateOptionsMenu.
     */
    private boolean progressWhenReady;
    /**
     * Whether the playlist goes through the manager (load, expand, save) instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh action stays in the menu; set together with playlistExpandable.
     */
    private boolean need_refresh_action;
    /**
     * Scroll offset of the info dialog, reset to 0 for new info and restored after recreation.
     */
    int trackInfoScrollY;

    private void startRefreshAnimation() {
        // Expanding the action view shows the spinner; with no item yet, progressWhenReady stays
        // true so onCreateOptionsMenu can start it.
        boolean start_rotation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start_rotation = false;
        }
        progressWhenReady = start_rotation;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Item whose details are being looked up; survives recreation through onSaveInstanceState.
     */
    AudioItem pendingItem;
    /**
     * Texts read by onPrepareDialog for the info dialog; empty or null sections are hidden.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Running lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter is created once with the row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83203));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // Auto-play uses the same stopped-or-paused-elsewhere rule as onServiceConnected and
        // consumes the flags; with no service yet the flags wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame) {
                    // Track has explicitly been selected
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        // Asks the manager to load the saved file with the given maximum age; the reply is
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver expands from resources
        // instead.
        final Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.action.LOAD",
                null, this, Radio83203_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83203_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * URI of the last stream whose lookup failed with BAD_HTML; a request for the same URI skips
     * the network lookup. volatile so the write from the lookup listener is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is open; saved and restored so onCreate can tell the dialog was
     * up.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the current info dialog.
     */
    View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title falls back to track_has_no_title.
                    String value = trackInfoTitle;
                    textView.setText(value != null && value.length() > 0 ? value : getString(R.string.track_has_no_title));
                }
                // Each section below (artist, album, year, stream status, description) is shown
                // with its heading and rule only when its text is non-empty and hidden as a block
                // otherwise; showTrackInfo empties artist, album and year, so those stay hidden
                // after a fresh lookup.
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String value = trackInfoArtist;
                if (value != null && value.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                value = trackInfoAlbum;
                if (value != null && value.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null)
                        ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                value = trackInfoYear;
                if (value != null && value.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                value = trackInfoShoutcast;
                if (value != null && value.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                value = trackInfoDescription;
                if (value != null && value.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known; trackInfoScrollY is 0 for fresh info and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (ruleView != null)
                        ruleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses the lookup by item kind: live streams use StreamInfoTask, assets
            // AssetInfoTask, anything else RemoteInfoTask.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last lookup gave BAD_HTML, or a null URI, skips the network
                    // and shows the item's own data.
                    if (isNotLastBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        final AudioItem finalAudioItem = audioItem;
                        TrackInfoTask.Listener trackResult = new TrackInfoTask.Listener() {
                            @Override
                            public void onError(String url, int messageId) {
                                // Only BAD_HTML is remembered; other errors leave lastBadHtml as
                                // it was.
                                if (messageId == StreamInfoTask.BAD_HTML) {
                                    lastBadHtml = finalAudioItem.uri;
                                }
                            }

                            @Override
                            public void onMetadata(StreamMetadata result) {
                                // A null result fails the instanceof test and becomes
                                // StreamMetadata.empty().
                                showTrackInfo(finalAudioItem, result instanceof StreamMetadata ?
                                        (StreamMetadata) result :
                                        StreamMetadata.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackResult);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                final AudioItem finalAudioItem = audioItem;
                TrackInfoTask.Listener trackResult = new TrackInfoTask.Listener() {
                    @Override
                    public void onMetadata(StreamMetadata result) {
                        StreamMetadata metadata = result instanceof StreamMetadata ?
                                (StreamMetadata) result : StreamMetadata.empty();
                        showTrackInfo(finalAudioItem, metadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackResult);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetUri = audioItem.uri;
                        // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a
                        // null or empty folder leaves the uri unchanged.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            assetUri = folder + "/" + assetUri;
                        AssetFileDescriptor afd = getAssets().openFd(assetUri);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // item's own data is shown, posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(finalAudioItem, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackResult);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item an error toast is posted instead.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Radio83203.this,
                                getString(R.string.internal_error_unable_to_process_track_or_stream),
                                Toast.LENGTH_LONG).
                                show();
                    }
                });
            }
        }
    }

    private boolean isNotLastBadHtml(String uri) {
        // A null URI counts as bad, so no lookup is started for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void refreshTrackInfoView() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void saveTrackInfoState() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata streamMetadata) {
        // Lookup state is cleared at once; the UI work is posted to the handler so it runs on the
        // activity's thread even when a task listener calls in.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes and discards the progress dialog before the info dialog opens.
                    removeDialog(3);
                    trackInfoShoutcast = "";
                    String nl = System.getProperty("line.separator");
                    // Real metadata is told apart by reference from StreamMetadata.empty(). The
                    // song title joins the item title after a blank line: "Station" and "Song"
                    // give "Station" + nl + nl + "Song". The status block lists online or offline
                    // (status != 0), current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (streamMetadata != null &&
                            streamMetadata != StreamMetadata.empty()) {
                        trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ?
                                audioItem.title + nl + nl + streamMetadata.getSongTitle() :
                                audioItem.title;
                        trackInfoShoutcast = getString(streamMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, streamMetadata.currentListeners,
                                        streamMetadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoArtist =
                            trackInfoAlbum =
                                    trackInfoYear = "";
                    // The description comes from the item; artist, album and year are blanked so
                    // their sections hide.
                    trackInfoDescription = audioItem.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // one that isSameAs the old screen playlist; false without a service.
                boolean playlistIsSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists get repeat OFF and the shuffle mode from getPlaylistMode,
                // whatever they carried.
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlistLoaded = Radio83203_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync with the service, show the list (which may auto-play), write the
                    // file back, hand the list to the service if it was on this playlist, then
                    // refresh the controls.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null)
                            blinkRunner.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is expanded again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED but without a save here, since expandPlaylist already
                // passed SAVE_AFTER_EXPANDING.
                boolean playlistIsSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistLoaded = Radio83203_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app416902.Radio83203.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // only ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so playback started
            // from another screen leaves these controls alone.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
                    switch (pbState) {
                        case Stopped:
                            // Stopped: seek bar and time reset, play shown, blinking stopped and
                            // the time made visible again since a blink may have left it hidden;
                            // the title is blanked unless it already reads no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        // Preparing shows the pause button and the service's title, with time at
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // Playing restarts the progress loop through updatePlaybackUi.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null)
                                blinkRunner.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state broadcast so their marks follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, new text is blanked unless the title
                // already reads no_track. Example: stopped with title "A" and text "B" arriving
                // leaves the title empty.
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    info = "";
                }
                setTrackTitle(info);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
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

    private String buildTrackText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null)
        {
            // Example: title "Song", artist "Band", no album, year "1999", remote uri u gives
            // "Song (Band, 1999) u". The parenthesis appears only when at least one of artist,
            // album and year is present.
            if (audioItem.title != null && audioItem.title.length() > 0) {
                track = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    track += " (";
                    if (haveArtist) {
                        track += artist;
                        if (haveAlbum)
                            track += ", " + album;
                        if (haveYear)
                            track += ", " + year;
                    } else if (haveAlbum) {
                        track += album;
                        if (haveYear)
                            track += ", " + year;
                    } else if (haveYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (audioItem.isRemote()) {
                    if (track.length() > 0)
                        track += " ";
                    track += audioItem.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used, or nothing.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when track is empty.
        track = getString(R.string.listening_to, track);
        return track;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Starts at SEQUENTIAL; the result feeds the shells built in onCreate and expandPlaylist
        // and the modes set on loaded playlists.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Updates both the screen's and the service's playlist objects, which may be one and the
        // same, then stores the mode name under PLAYLIST_MODE; a null or empty message, as from
        // the menu entries, shows no toast.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Repeat goes through the service's setRepeatMode, and is also stored on the local
        // playlist and under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setTrackTitle(String info) {
        // statusText changes even when the view is missing, so the text is still saved and
        // restored.
        statusText = info;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(info);
        }
    }

    private void setTimeText(String text) {
        // Looks the view up once and caches it; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Radio83203 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Raw AsyncTask: the result autoboxes to a Boolean saying whether any cache entry
            // changed, and onPostExecute redraws the list only then.
            boolean result = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // canUseCache follows NetworkState.isAvailable() and shouldUpdate follows
                // NetworkState.isDownloadAllowed().
                boolean canUseCache = NetworkState.isAvailable();
                boolean shouldUpdate = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty() and
                    // playlistSame is false, so no item is treated as current below.
                    AudioItem current = playlistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A complete entry loses its complete flag when the cache is unusable
                            // or its file is gone; a DOWNLOADED but incomplete entry becomes
                            // complete when the file is there, and NONE otherwise.
                            if (cacheItem.complete) {
                                if (!(canUseCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote, non-live items are requested again when downloads are
                            // allowed; a PLAYING or STREAMING entry that is not the service's
                            // current track is set to STOPPED.
                            if (shouldUpdate && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playlistSame || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; other states leave it as it is.
                        if (playlistSame && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(uri,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the complete and downloaded checks run; result turns
                    // true for each entry that reached one of those three changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setComplete(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService temp = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object notify) {
            Boolean notify2 = (Boolean) notify;
            // Unboxes the result; nothing is redrawn after cancel or when nothing changed.
            if (!isCancelled() && notify2 && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
