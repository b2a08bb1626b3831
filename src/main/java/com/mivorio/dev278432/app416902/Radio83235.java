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
 * Activity for one radio station list. It acts as the click listener for the playback buttons and
 * as the row-click and row-context-menu listener that PlaylistAdapter2 calls back into.
 */
public class Radio83235 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////         static members         ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable is its
     * only user here and passes the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////          member fields         ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private int toolbarSwatch;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is not found yet, so it
     * survives in the saved instance state. It is compared with the no_track string to decide
     * whether a stop clears the title.
     */
    private String statusText;

    // app name
    int appLabelIndex = -1;

    // request code for the write settings screen
    private static final int PERMS_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog and onCreateDialog: DIALOG_TRACK_INFO shows the collected details,
     * and DIALOG_TRACK_INFO_PROGRESS is the wait dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index waiting on
     * a permission screen; -1 in either means nothing is pending. Both are cleared on denial, on
     * cancel and after the sound is set.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    // type of player to use
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list view and its layout manager; the layout manager is also used to save and restore
     * the first completely visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. When the service already holds a list that isSameAs this one,
     * the field is replaced by the service's instance so both share the current index and playback
     * state.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays call for expansion by the playlist manager. It decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves the list file.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected consumes it once and clears it, whichever first finds both a list and a
     * service.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    /**
     * Inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track-info dialog. They are written to the bundle in
     * onSaveInstanceState and read back in onCreate, so the dialog can be refilled after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it.
     * onPrepareDialog only fills the views when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch. Cancelling the wait dialog and onDestroy cancel it, and every
     * completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose details are being fetched. It is parcelled into the bundle, so after
     * recreation the wait dialog is prepared again for the same item.
     */
    AudioItem selectedItem;

    // last stream url for which no stream info could be read
    volatile String lastBadHtml;

    /**
     * Local broadcast manager created in onCreate; onStart and onStop use it to register and
     * unregister the three receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while that receiver is not registered; onStart registers only
     * when the field is null and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Views looked up lazily with findViewById. playTrack and onStop null trackTitleView, which
     * makes refreshPlaybackUi write the title again on its next run.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheListener;

    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat messages replaces the
     * text shown instead of queuing separate toasts.
     */
    private Toast toast = null;

    private int toolbarColor = 0xDFFFFFFF; // default is around 87% white
    private int toolbarTint = 0xDFFFFFFF; // default is around 87% white

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; the info-fetch callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////       service-related methods    ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound. onStop resets both after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Set when the connection comes up and nulled in onDestroy; almost every method checks it for
     * null, since clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts blinking when the
     * service is paused on this list, reconciles the two playlists and then runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and its get() may give null, which is
            // why the steps below check audioService before using it.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Updates title, time and buttons first, so the controls match the service before any
            // list swap or autoplay changes them.
            refreshPlaybackUi();
            if (audioService != null) {
                // A service already paused on this list resumes the blinking of the time text, as
                // the Paused broadcast would have done.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused)  {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            // Three cases: the service holds a non-empty list that isSameAs ours, so ours is
            // replaced by the service's instance and given to the adapter; the service holds no
            // list or an empty one, so ours is handed over; or it holds a different non-empty
            // list, which is left playing untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSameAs(audioPlaylist)) {
                            // same list, but maybe state is different
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launching intent wins over first-track autoplay.
                    // As in refreshList, it starts only if the service is stopped, or paused on a
                    // different list. Both are cleared so autoplay runs only once. This path needs
                    // a loaded playlist; otherwise refreshList performs the autoplay later.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Example: the service is paused on this same list, so sameList is true and
                    // mayAutoPlay is false; the track is not restarted, yet autoPlayTrack is still
                    // reset to -1.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy, so the
            // null checks elsewhere do not catch a lost connection.
            serviceBound = false;
        }
    };

    // status for background cache download/decoding
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * Connection to AudioCacheService. Download, cancel, progress and delete actions use the bound
     * service when cacheService is set and otherwise send start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            // The calls keep this order: the service is first switched to audio_cache.dat, then
            // asked to merge and delete Radio83235_cache.dat.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83235_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheListener = null;
        }


    };

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////         external receivers      ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    // receiver for playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the
         * current one, a list that could not be loaded triggers an expansion, and an expansion
         * error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchList stays true only when the service is bound and either has no list or
                // plays the same list as ours. Example: the service plays another screen's list,
                // so switchList is false and the new list is not pushed to it.
                boolean switchList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    switchList = false;
                }

                // Every load resets repeat to OFF, while shuffle comes from the saved preference
                // through getShuffleMode.
                Playlist.RepeatMode m = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode s = getShuffleMode();
                // The manager keeps the finished list in a static slot, read here after the
                // broadcast; a null result leaves the current list and controls as they are.
                Playlist newPlaylist = Radio83235_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = m;
                    playlist.shuffleMode = s;
                    // syncPlaylist runs before refreshList so the new list takes the service's
                    // current index before the rows are drawn, and savePlaylistFile then writes
                    // the list back through the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    if (switchList) {
                        // make sure we are switched to the newly loaded list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load the controls are refreshed and blinking restarts if the service
                    // is paused on this list, the same steps onServiceConnected takes.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused)  {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved list could be loaded, so the list is rebuilt from the resource
                    // arrays by an expansion, which also starts the refresh spinner.
                    requestPlaylistExpand();
            } else if ("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except the file is not saved here, because
                // requestPlaylistExpand already asks the manager to save after expanding.
                boolean switchList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    switchList = false;
                }

                Playlist.RepeatMode m = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode s = getShuffleMode();
                Playlist newPlaylist = Radio83235_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = m;
                    playlist.shuffleMode = s;
                    syncPlaylist(playlist);
                    refreshList();
                    if (switchList) {
                        // make sure we are switched to the newly loaded list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list came back, so the spinner never stays on after an
                // expansion broadcast.
                stopRefreshProgress();
            } else if ("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus constant name, since valueOf throws
                // on any other value; only ERROR_EXPANDING has an effect, stopping the spinner.
                final String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls: state changes switch the play and pause
     * buttons and the blinking, position updates move the seek bar and time, and text changes set
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list, so
            // playback started from another screen does not change these controls.
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // The sender must put a PlaybackState constant name in the STATE extra, since
                // valueOf throws on any other value.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                // A new track is starting: the title comes from the service, the pause button
                // shows, blinking stops with the time forced visible, and the position restarts at
                // 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayingVisibility(true);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // refreshPlaybackUi also schedules progressUpdater, so the time starts counting
                // once a Playing state arrives.
                case Playing:
                    refreshPlaybackUi();
                    setPlayingVisibility(true);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Pausing shows the play button and starts blinking the time text until another
                // state stops it.
                case Paused:
                    setPlayingVisibility(false);
                    if (blinker != null) blinker.start();
                    break;
                case Stopped:
                    // The seek bar field is only filled here, on the first Stopped broadcast after
                    // it was cleared.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    setPlayingVisibility(false);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title is cleared on stop unless it already shows the no_track text or
                    // was never set. Example: a title of "Station A" becomes empty, while the
                    // no_track text stays.
                    if (statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // After any state change the whole list is redrawn, so the row that shows the
                // playing state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra goes to the seek bar when it exists and is always shown
                // as formatted time; a missing extra counts as 0.
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setTimeText(TimeFormatter.format(seek));
                } else {
                    int seek = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title currently
                // shows no_track or was never set, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without the extra changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }       
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }       
    }
    // blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between shown and hidden; every place that stops the
            // blinker sets the view VISIBLE afterwards, since a stop can leave it hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time text and the second shows it again.
     */
    private boolean blinkVisible = false;


    ///////////////////////////////////////////////////////////////////////////
    ////////////////////          activity methods      ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the radio controls into the stub, wires the buttons and the
        // list, restores the dialog and status fields from the bundle, reads the autoplay request
        // from the intent and then gets the playlist either directly from resources or through the
        // manager.
        super.onCreate(savedInstanceState);
        // Must run before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83235_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the id set in the radio_controls layout instead of replacing it with an
            // inflated id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons exist only after the stub is inflated, so the lookups come after it.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label index is resolved once, on the first create of this instance.
        if (appLabelIndex == -1) {
            appLabelIndex  = AppLabels.getLabelId(this);
        }

        // showingDialog is true when either the info dialog or the wait dialog was up before
        // recreation; the load request below then uses a max age of 0 instead of a day.
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingDialog || showingTrackInfo;

            // The bundle keys here must match those written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog = showingDialog || selectedItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // Restores the menu state, so the refresh item and its spinner are rebuilt when
            // onCreateOptionsMenu runs again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is only honoured on a fresh create; after recreation it is
            // -1, so a rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        boolean restored = savedInstanceState != null;
        // Example: a fresh launch from a notification gives fromNotification true, so
        // autoPlayPending is false and nothing starts by itself.
        autoPlayPending = !restored && !fromNotification;

        // sync with list manager
        boolean loadingOrExpanding = Radio83235_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is idle, an expandable list is loaded through it and a plain list is
        // built here at once; if it is busy, the list arrives later by broadcast and only the
        // refresh state is set up.
        if (!loadingOrExpanding) {
            // this populates the playlistExpandable field
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83235_track_types, R.array.Radio83235_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // add a refresh button since playlist is expandable
                // 86,400,000 ms is 24 hours, passed to the manager as the maximum age of the saved
                // list file; with a dialog being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83235/radio_playlist_60";
                // addTracks returns an expander, and the result replaces the local before the
                // remaining fields are set, so those settings go to the object that is built.
                expander = expander.addTracks(this, R.array.Radio83235_track_files, R.array.Radio83235_track_titles,
                        R.array.Radio83235_track_descriptions, R.array.Radio83235_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh create recomputes expandability here; after recreation the restored
            // playlistExpandable and needRefreshAction are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83235_track_types, R.array.Radio83235_track_files);
            }
            // An expansion already under way shows the spinner now; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING stops it.
            if (Radio83235_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's colours for the controls until onToolbarSwatchReady supplies a
        // swatch colour.
        applyToolbarTheme(-1);
    }
    private int lastRotation = -1;

    /**
     * Index of the track to start once both the list and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    // handle button activities
    @Override
    public void onClick(View v) {
        // Playback buttons go to the service as start intents using the bound service's action
        // strings and class, so they do nothing until the service is bound. Prev and next move
        // only the local selection when the service is not playing this list.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button first hands this list to the service and then sends PLAY
                    // with the list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", selectedIndex);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83235");
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (id == R.id.prev) {
                // With the service on this list, the service moves to the previous track;
                // otherwise only the list's current index moves and the rows redraw, with no
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press switches it to
                // SEQUENTIAL.
                Playlist.ShuffleMode m = getShuffleMode();
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list it starts from
                // OFF, so the first press sets ONE_TRACK in the service and preferences.
                Playlist.RepeatMode m = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (m) {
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
     * Back from the system write-settings screen; the result code is not used, and the permission
     * is checked again instead. When granted, the stored request resumes with its
     * storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case PERMS_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id picks the action and the item id is the track index the menu entry was added
     * with. Groups 1 to 3 set sounds, 4 shares, 11 to 13 download or cancel, 14 to 19 control
     * playback and cache, 6 opens track info, and anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        final int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);
        switch (groupId) {
        case 1:
            // Each sound group needs write-settings access first; without it the request is kept
            // in pendingType and pendingTrack while the user goes to the settings screen.
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
            }
            break;
        case 2:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;
        case 3:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;
        case 4:
            // The shared text is the item's now-playing text, or the "listening to" text with the
            // app label when that comes back empty; a missing list or item gives a toast and no
            // share.
            if (canShare) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        String listeningTo = getNowPlayingText(ai);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 11: {
            if (playlist != null) {
                final int trackIndex = id;
                AudioItem item2 = playlist.getItem(trackIndex);
                // Items that are not downloadable, and live streams, are skipped without feedback.
                if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own code from RequestCodes.next(), so a new download
                // does not match and reuse an earlier pending intent.
                final int requestCode = RequestCodes.next();
                Playlist p = playlist;
                String title = item2.title;
                // The PLAY intent is built now and wrapped in a PendingIntent, so the cache
                // service can start playback of this index in this list once the file is ready;
                // the wrapped load intent lets the list be reloaded from its file by the manager.
                Intent playIntent = new Intent(
                        "com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                if (p != null) playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", p.id);
                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83235_PlaylistManager.getPrefsName());
                if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                Intent loadIntent = Radio83235_PlaylistManager.createLoadIntent(this, "Radio83235_playlist.json");
                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent broadcastIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (broadcastIntent != null) {
                    // try to use the service if available
                    if (cacheService != null) {
                        cacheService.download(item2.uri, false, true, broadcastIntent);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                item2.uri);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", broadcastIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83235");
                } else  {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        case 12: {
            if (playlist != null) {
                final int trackIndex = id;
                AudioItem item2 = playlist.getItem(trackIndex);
                // Queues a download with no autoplay, through the bound service or a DOWNLOAD
                // start intent with AUTOPLAY false.
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.requestDownload(item2.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                item2.uri);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        case 13: {
            // Cancelling needs the bound cache service; with it unbound this does nothing.
            if (playlist != null && cacheService != null) {
                final int trackIndex = id;
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) cacheService.cancelDownload(item2.uri);
            }
            break;
        }
        case 14:
        case 15:
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83235");
            break;

        case 16:
            if (audioService != null && playlist != null) {
                // Pause, stop and reset act on the service only when the chosen row is the current
                // track of the list the service is playing.
                boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                boolean update = false;
                // Example: the row is not active and the cache service is unbound, so update stays
                // false and nothing changes; with the service bound, the stored progress becomes 0
                // and the list redraws.
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    update = true;
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                    }
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        update = true;
                    }
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    // Deletes the cached file through the bound service, or with a DELETE start
                    // intent when it is not bound.
                    if (cacheService != null) {
                        cacheService.deleteFile(item2.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item2.uri);
                        startService(intent);
                    }
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    // The item is stored first, because preparing the wait dialog reads
                    // selectedItem and starts the fetch from it.
                    selectedItem = item2 ; // save the item
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && canSetRingtoneOnDevice()) menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification) menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm) menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare) menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int i) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (i < 0) return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83235");
    }

    /**
     * Without a telephony service the answer is true; a device reporting PHONE_TYPE_NONE gets
     * false, which hides the ringtone entry and blocks the ringtone type in setAsSound.
     */
    private boolean canSetRingtoneOnDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////          option menus          ///////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private boolean needRefreshAction;
    /**
     * startProgressWhenReady records a spinner requested before the menu existed; refreshItem is
     * null until the menu is built and stays null when the refresh entry is removed.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }              
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean showingDefault = true;
        return super.onCreateOptionsMenu(inflater, menu, showingDefault);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            displayCurrentTrack();
            handled = true;
            break;
        case R.id.share:
            // Share text comes from the playing service when it has a track, adding the uri for
            // remote items, or else from the list's current item. Example: title "Station A"
            // playing from a remote uri gives the "listening to" text, a space and the uri.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem selectedItem = playlist.getCurrentItem();
                listeningTo = getNowPlayingText(selectedItem);
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so restoreScroll can return to it
            // when the new list is shown.
            saveListState();

            requestPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio83235");
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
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
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////        playlist/list methods    ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void refreshList() {
        // Creates the adapter once and later only swaps its list, then restores the scroll. An
        // autoplay request runs only when both a list and a service are present; with the service
        // not yet bound the flags stay set for onServiceConnected.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83235);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request runs at most once.
                autoPlayTrack = -1; // only autoplay one track
                autoPlayPending = false; // reset
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false; // reset
            }
        }
    }

    // brings the service's playlist state over to the given list and hands it to the service
    private void syncPlaylist(Playlist newList) {
        // Does nothing without a service or a list. It compares the service's list with the
        // playlist field, which callers set to newList just before calling.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // A different service list that is not the same as newList ends the call, so the
                // service keeps playing it.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or points at a different item
                    // than the service is playing; then the playing item is searched in newList,
                    // first as an item and then by uri. Example: the playing uri sits at position
                    // 4 before and 2 in newList, so index becomes 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's current index as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The list takes the service's playback state, which saveListState later stores by
                // name.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Player settings file holding the PLAYLIST_MODE and REPEAT_MODE values written by the shuffle
     * and repeat setters.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved mode, then the list's mode, then the service's, then
     * SEQUENTIAL. The saved string must be a ShuffleMode constant name, since valueOf throws
     * otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the first visible row saved by saveListState in this activity's own preferences; 0
     * when nothing was saved.
     */
    private void restoreScroll() {
        // reset scroll
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }
    /**
     * Saves the first completely visible row, 0 when none is fully visible, plus the list's state
     * and current index. playbackState must be set on the list, since its name is read without a
     * null check.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is stored before the refresh or
                    // pause that follows continues.
                    editor.commit();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ////////////////////          state methods         ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void displayCurrentTrack() {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    /**
     * Central test for whether the service is playing this screen's list; the receivers, prev and
     * next, and the button visibility all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The stored file name is turned into a path by the cache service before the existence check;
     * a null or empty name, or an unbound service, gives false.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * False for a null url and for the url whose stream info last failed, so that stream is not
     * fetched again until another item succeeds.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////          action/ui methods     ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, so listeners tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request before showing the dialog, so onActivityResult can resume it. OK opens
     * the system write-settings screen for this package with PERMS_WRITE_SETTINGS; any other
     * button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                    startActivityForResult(intent, PERMS_WRITE_SETTINGS);
                    break;
                default:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Second step after write access: storage permission. The permission request code is the sound
     * type, 1 to 3, which onRequestPermissionsResult maps back to a ringtone type; with the
     * permission granted the sound is set at once and the pending request cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, OK asks for the permission using pendingType as
            // the code, and any other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio83235.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
            case 1:
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    // this is only for audio items in the playlist
    private void setAsSound(int trackIndex, int type) {
        // Checks in order: storage mounted, a list, a valid item, not a live stream, and for
        // ringtones a phone-capable device. Each failure shows a toast; otherwise
        // SetRingtoneService gets the item, the list's folder and the ringtone type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtoneOnDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on both this list and the service's list, which can be separate objects, and
     * saves it under PLAYLIST_MODE where getShuffleMode reads it. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) p.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Updates the service, the list and the REPEAT_MODE preference; the menu items pass a null
     * message, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * statusText is set even when the title view is not found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String name) {
        statusText = name;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(name);
    }

    private void setTimeText(String name) {
        if (timeCurrentView == null) {
            timeCurrentView  = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(name);

    }

    /**
     * The pause button shows only when playing and the service plays this list; in every other
     * case the play button shows. Example: playing true but another list playing gives the play
     * button.
     */
    private void setPlayingVisibility(boolean playing) {
        boolean canPause = playing;
        if (canPause && !isPlayingPlaylist()) canPause = false;
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(canPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(canPause ? View.VISIBLE : View.GONE);   
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////        single AudioItem methods ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty fields, adds the uri for remote
        // items, and wraps the result in the "listening to" string. Example: title "Station A",
        // album "Live", year "1999" and no artist give "Station A (Live, 1999)"; with no title the
        // uri is used, and with neither the name is empty.
        String name = "";
        if (item != null) {
            final String station = item.title;
            if (station != null && station.length() > 0) {

                final String runners = item.album;
                final String composer = item.artist;
                final String subtext = item.year;
                final boolean hasRunners = runners != null && runners.length() > 0;
                final boolean hasComposer = composer != null && composer.length() > 0;
                final boolean hasSubtext = subtext != null && subtext.length() > 0;
                if (hasRunners || hasComposer || hasSubtext) {
                    name = station + " (";
                    if (hasRunners) {
                        name += runners;
                        if (hasComposer) {
                            name += ", " + composer;
                        }
                        if (hasSubtext) {
                            name += ", " + subtext;
                        }
                    } else if (hasComposer) {
                        name += composer;
                        if (hasSubtext) {
                            name += ", " + subtext;
                        }
                    } else if (hasSubtext) {
                        name += subtext;
                    }
                    name += ")";
                } else {
                    name = station;
                }

                if (item.isRemote()) {
                    if (name.length() > 0) name += " ";
                    name += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) name = item.uri;
            }     
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Non-empty metadata, compared by reference with StreamMetadata.empty(), adds the song title
     * after a blank line and lists status, listeners, peak, maximum and bitrate on separate lines.
     * Artist, album and year are always cleared, so onPrepareDialog hides those sections for
     * streams.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track-info steps ShowInfoRunnable call by name.
    void clearTrackInfo() {
        // Ends the current fetch state so a later wait dialog starts from no item and no task.
        trackInfoTask = null;
        selectedItem = null;
    }

    /**
     * Resets the dialog's scroll offset so the next info dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void updateNowPlaying() {
        // The station's own track-info code has no step here.
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the main thread. In the
     * posted step the wait dialog is removed first, and showingTrackInfo is set before showDialog
     * so onPrepareDialog fills the views.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////             UI methods         ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void refreshPlaybackUi() {
        // Acts only while the service plays this list. The title is written only when
        // trackTitleView is null, which playTrack forces; a position of -1 shows 0:00, and a
        // playing service starts the one-second progress loop.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) { // set track title
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    String posString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                    setTimeText(posString);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                setPlayingVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * With the menu built, the refresh item's action view expands now; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        boolean animate = this.refreshItem == null;
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        this.startProgressWhenReady = animate;
    }

    /**
     * Also clears the deferred request, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Polls the service once a second while it plays, updating the seek bar if present and the
     * time text; a position of -1 shows 0:00. The loop stops as soon as the service is not
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Only assigned by the Stopped broadcast and cleared in onStop, so position updates may find
     * it null and just set the time text.
     */
    private SeekBar seekBar;

    /**
     * Moves the list's selection first, then needs both an adapter row and a service. It hands
     * over the list, sends PLAY with the index and either refreshes the controls or binds with the
     * same intent, letting onServiceConnected refresh them.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (serviceBound) {
                // binding will show ui, so we only need to refresh it if service is already bound
                refreshPlaybackUi();
            } else {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////        URI manager methods      ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved list file, passing the maximum file age in
        // milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent managerIntent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.action.LOAD",
                null, this, Radio83235_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83235_playlist.json");
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Seeds the manager with a list that has only path, modes and owner set, then passes the
     * resource array ids for it to fill, asks for a save afterwards and starts the spinner. The
     * result comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void requestPlaylistExpand() {
        Intent managerIntent = new Intent( 
                "com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83235_PlaylistManager.class);

        Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
        expander.path = "Radio83235/radio_playlist_60";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist p = expander.build();
        Radio83235_PlaylistManager.setCurrentPlaylist(p);
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83235_track_files);
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83235_track_titles);
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83235_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83235_track_types);
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83235_playlist.json");
        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshProgress();
    }

    /**
     * The manager saves its static current list, so this list is set there before the SAVE request
     * is sent.
     */
    private void savePlaylistFile() {
        Intent managerIntent = new Intent( 
                "com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.action.SAVE",
                null, this, Radio83235_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83235_playlist.json");
        Radio83235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////        localized string methods ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void showToast(String message) {

        // Empty or null messages are skipped; otherwise the shared toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////       lifecycle methods         ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        // Stores the list position and state each time the screen leaves the foreground.
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // saves progress dialog for track information
        if (selectedItem != null) outState.putParcelable("GettingTrackInfo", selectedItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // align local player with global preference
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // bindService only binds with this START intent; the service class and the player-type
            // extra travel with it.
            Intent startIntent = new Intent(
                    "com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so broadcasts sent to these receivers must match
            // it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83235.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }


    // loading/expanding UI activities
    @Override
    protected void onRestart() {
        // Only expandable lists react: an EXPANDED status leads to a new expansion and a SAVED
        // status to a load with a one-day maximum age, while any other status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83235_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        // The list file is saved only when the manager is neither saving nor expanding, so a
        // running job is not overwritten.
        super.onStop();
        if (playlistExpandable
                && !Radio83235_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile(); // only save when not already saving or expanding
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again; receivers are removed and
        // cached views cleared, so they are looked up afresh after a restart.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference before the base class
        // tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        selectedItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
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
        case DIALOG_TRACK_INFO_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        selectedItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out, restoring
                        // the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_TRACK_INFO_PROGRESS: // wait dialog
            final AudioItem item = selectedItem;
            if (item == null) {
                // With no item the wait dialog is removed in a posted step, after showDialog has
                // finished.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
                break;
            }

            // A live stream is fetched only when its url differs from the last failed one;
            // otherwise the dialog opens at once with empty metadata.
            if (item.type.isLiveStream()) {
                boolean needsUpdate = isNewHtml(item.uri);
                if (needsUpdate) {
                    selectedItem = item;
                    final AudioItem finalItem = item;

                    StreamInfoTask.DownloadListener2 callbacks = new StreamInfoTask.DownloadListener2() {
                        @Override
                        public void onMetadata(StreamMetadata metadata) {
                            // Success clears the failed url; empty or missing metadata records
                            // this url, "" when null, so the next request for it skips the network
                            // fetch.
                            if (metadata != null && metadata != StreamMetadata.empty()) {
                                lastBadHtml = null;
                                showTrackInfo(finalItem, metadata);
                            } else {
                                String url = finalItem.uri;
                                if (url == null) url = "";
                                lastBadHtml = url;
                                showTrackInfo(finalItem, StreamMetadata.empty());
                            }
                        }
                        @Override
                        public void onCancelled() {
                            // clean up task, etc
                            trackInfoTask = null;
                            selectedItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                    this.trackInfoTask = streamTask;
                    String url = item.uri;
                    streamTask.execute(new String[] { url });
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                selectedItem = item;
                final AudioItem finalItem = item;
                // Both callbacks clear the fetch state and post the dialog changes to the handler,
                // so the dialogs are changed on the main thread wherever the callback runs.
                TrackInfoListener callbacks = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A failed read delivers null; its tags count as empty.
                        final String title = info != null ? info.title : "";
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        trackInfoTask = null;
                        selectedItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = finalItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    @Override
                    public void onCancelled() {
                        // clean up task, etc
                        trackInfoTask = null;
                        selectedItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the list's folder when it is non-empty. Example: folder
                // "Radio83235" and uri "a.mp3" open "Radio83235/a.mp3"; if openFd throws, the
                // state is cleared and a toast reports the failure.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // clean up task, etc
                        trackInfoTask = null;
                        selectedItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    String msg = "Unable to get track information";
                                    Toast.makeText(Radio83235.this, msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read from its uri by RemoteInfoTask.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                    this.trackInfoTask = remoteTask;
                    String url = item.uri;
                    remoteTask.execute(new String[] { url });
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////// toolbar appearance methods ///////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int vibrant, int text) {
        // vibrant may be -1
        if (vibrant != -1) {
            // A swatch colour becomes the background of the controls layout; the text colour is
            // then passed on as the controls' tint.
            toolbarSwatch = vibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarSwatch);
        }
        // text color for the controls
        applyToolbarTheme(text);
    }

    /**
     * -1 takes the primary colour of the toolbar theme, keeping the previous value when no theme
     * is set; any other value is used as is. Play, pause and stop get an SRC_IN filter, which
     * replaces each icon's colour while keeping its shape.
     */
    private void applyToolbarTheme(int vibrantSwatchColor) {
        if (vibrantSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = vibrantSwatchColor;
        }

        toolbarTint = toolbarColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);         
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);         
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);         
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarColor);         
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);         
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the activity title resource as the analytics name.
        return getString(R.string.Radio83235_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the list, the music_controls stub and the ad container
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////// MivorioActivity methods  /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container onCreate used once the delayed load
        // fires.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////// AsyncTask classes  ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read in every step of the task, so it must be assigned before execute is called.
         */
        Radio83235 activity;

        /**
         * Reconciles each list item's cache entry with the files on disk and with the player.
         * Without a service only the file checks run, and the loop stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isAvailable();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, currentItem is AudioItem.empty(),
                    // and playingThisList being false keeps the current-item branch below from
                    // running.
                    AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A complete entry whose file is gone, or whose check is blocked
                                // by storageAvailable, is marked incomplete; a DOWNLOADED entry
                                // becomes complete if its file exists and otherwise drops to NONE.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is requested again when the network is up, if the
                                // item is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current track is set
                                // to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves it unchanged.
                            if (playingThisList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is returned boxed, and onPostExecute redraws the list only when something
            // changed and the task was not cancelled.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
