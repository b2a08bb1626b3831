/*
 * Shows one radio station's playlist in a RecyclerView, with play, pause and stop controls, and
 * drives playback through a bound AudioService while an AudioCacheService tracks downloaded
 * copies. The playlist is either built at once from resource arrays or loaded or expanded by
 * Radio83231_PlaylistManager; that manager replies by local broadcast, and PlaylistManagerReceiver
 * then swaps in the new playlist and syncs it into the service. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so all
 * service state is only live between the two. The playlist, audioService and the track-info fields
 * are shared by the callbacks, the dialogs and the receivers. Track info runs as a progress dialog
 * (id 3) that starts a fetch, followed by an info dialog (id 2). Ringtone requests carry
 * pendingGroup and pendingItem across permission prompts.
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

public class Radio83231 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * -1 means the label id has not been looked up yet; onCreate fills it from AppLabels, and the
     * share code uses it for the fallback "listening to" text.
     */
    int themeAccent = -1;

    /**
     * Carries in-process broadcasts only; the receivers below are registered on it in onStart and
     * removed from it in onStop.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is null while unregistered; onStart registers only when its field is
     * null and onStop sets it back to null, so each start registers a receiver exactly once.
     */
    private PlaylistManagerReceiver   playlistReceiver;
    private AudioServiceReceiver      audioServiceReceiver;
    private SetRingtoneReceiver       ringtoneReceiver;
    /**
     * Together with pendingItem, remembers which sound action (1 ringtone, 2 notification, 3
     * alarm) and which track index are waiting on a permission prompt or the write-settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingGroup = -1;
    private int pendingItem  = -1;
    /**
     * Cancelled and cleared in onStop so a cache scan does not outlive the visible screen.
     */
    private PlaylistCacheTask         cacheTask;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Both accent fields start as a translucent white and are replaced by applyToolbarColor once a
     * theme or swatch colour is known.
     */
    private int accentColor      = 0xdfffffff;
    private int accentColorLight = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * connecting. onStop clears both after unbinding.
     */
    private boolean serviceBound   = false;
    private boolean bindRequested  = false;
    /**
     * These flags decide which entries the track context menu offers and whether the matching
     * action runs. As initialised, sharing is on and ringtone, notification and alarm are off.
     */
    private boolean shareAllowed   = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean showShareInMenu = true;
    private boolean cacheBound;
    /**
     * True when the station's track list must be expanded by the playlist manager rather than
     * built directly from resources; it is saved across recreation and decides whether onStop and
     * onRestart touch the manager.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was requested before the menu's refresh item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * True only on a fresh launch that did not come from the notification; it is cleared once
     * playback has been started for the first time, so rotating the screen does not restart audio.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    private Playlist playlist;
    private String statusText;
    private MenuItem refreshItem;
    /**
     * The body of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold what dialog 2 displays. They survive recreation through the
     * saved-state bundle, so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the moment the context menu asks
     * for info until a result arrives or the progress dialog is cancelled, and it is saved as a
     * Parcelable.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI compared against by isDifferentFromLastHtml; a live stream whose URI equals it
     * skips the network fetch and shows empty metadata. It is saved and restored with the other
     * track-info state.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private SeekBar    seekBar;
    private TextView   currentTimeView;
    private TextView   trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Built on the thread that creates the activity, so the runnables posted by the track-info
     * callbacks run on the UI thread and may touch dialogs and views.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Index to auto-play from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * create; -1 means none. It is cleared after it is used once.
     */
    private int autoPlayTrack = -1;

    private AudioService   audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener  pendingLoader;

    /**
     * The file counts as cached only when the cache service is bound, the name is non-empty, and a
     * file exists at the path the service derives from that name. A null or empty name returns
     * false without touching the file system.
     */
    private static boolean isCachedFile(Radio83231 activity, String cachedFileName) {
        // Return true if the file is in the external cache
        return activity.audioCacheService != null &&
                cachedFileName != null &&
                cachedFileName.length() > 0 &&
                new File(activity.audioCacheService.getCachedPath(cachedFileName)).exists();
    }

    /**
     * Handles the bind to AudioService and reconciles the service's playlist with this screen's
     * before any auto-play request is honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read through the binder's serviceRef, so it can come back null; the
            // checks below guard for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and play/pause buttons in line with what the service is
            // already doing, for example when the screen is reopened during playback.
            updatePlaybackState();

            // A service paused on this playlist stops the time blinker, as the Paused broadcast
            // handler does.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Get the current playlist from the service if it's not empty
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist receives this one, with auto-play off, so nothing
                // starts until a play request arrives.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the current playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this same playlist, its instance is adopted
                    // so the current index and state it tracks are what the list shows. A service
                    // holding a different, non-empty playlist is left alone here.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's version of the playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Refresh the display if needed
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A specific track from the intent wins over the generic start at track 0. Both
                // flags are cleared so auto-play happens once; refreshPlaylistView does the same
                // when the playlist arrives after the service, so whichever of the two comes last
                // starts playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing the playlist
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is left as it is.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is read through the binder the same way as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The service is switched to the shared cache file first, and the per-screen cache
            // file is then folded into it and deleted.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any loader waiting on the cache service is dropped with the connection.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time view on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag flips after every tick, so two ticks make one hidden-then-shown cycle;
                // it starts false, so the first tick hides the time.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    // region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        int label = R.string.Radio83231_activity_title;
        setToolbarTitle(label);

        // The music controls are a ViewStub filled with the radio controls layout. NO_ID leaves
        // the id of the layout's own root in place instead of assigning the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the layout just inflated, so they can only be looked up after the
        // stub is replaced; each one is wired only if the layout actually has it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required; the calls that follow assume the audio_main layout
        // contains it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (themeAccent == -1) {
            themeAccent = AppLabels.getLabelId(this);
        }
        // Becomes true when the info dialog was open or a fetch was in progress before recreation.
        // In that case the playlist is loaded fresh (maximum age 0) instead of from a cached copy.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the control bar does not show blank until the
            // service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh create reads the auto-play extra; after recreation the value is forced
            // to -1 so the same intent cannot start playback twice.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Restored screens and launches from the notification never auto-play; only a plain fresh
        // launch does.
        if (savedInstanceState != null || fromNotification) {
            autoPlayPending = false;
        } else {
            autoPlayPending = true;
        }
        // A manager still loading or expanding for an earlier instance will broadcast its result
        // to this one, so no new request is sent. Expandability is worked out again only on a
        // fresh create, because a restored bundle already carries it.
        if (Radio83231_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83231_track_types, R.array.Radio83231_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so startRefreshAnimation only records the request in
            // startProgressWhenReady.
            if (Radio83231_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // The manager is idle, so this screen decides how to obtain the playlist: load or
            // expand it through the manager when it is expandable, otherwise build it here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83231_track_types, R.array.Radio83231_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // If the user is looking at the track info dialog, load a fresh playlist
                // Otherwise, just try to load the cache which is valid for 24 hours
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable station is built synchronously from its resource arrays:
                // shuffle comes from preferences, repeat starts OFF, and the class name serves as
                // the playlist id. Because no broadcast follows, the list is shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83231/radio_playlist_56";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio83231_track_files,
                        R.array.Radio83231_track_titles,
                        R.array.Radio83231_track_descriptions,
                        R.array.Radio83231_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display can be null, in which case rotation stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 selects the theme's toolbar colour until onToolbarSwatchReady supplies a real one.
        applyToolbarColor(-1);
    }
    // endregion

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // region onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Only a fetch in progress stores an item, and onCreate treats a non-null item as "restore
        // the track info".
        if (gettingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is shown; otherwise the
        // last stored trackInfoScrollY is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }
    // endregion

    // region onCreateDialog
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog runs once per id until removeDialog discards
        // it, and onPrepareDialog runs on every showDialog.
        switch (id) {
            case 2: // track info
                // Dialog 2 keeps a reference to its inflated body so onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and back-cancel clear the flag, so a dismissed dialog is
                                // not reopened after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Dialog 3 is an indeterminate spinner shown while metadata is fetched; the fetch
            // itself starts in onPrepareDialog.
            case 3: // getting track metadata
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                        // With no task running, cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }
    // endregion

    // region onPrepareDialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each field that is optional (artist, album, year, stream status,
        // description) is shown together with its heading and divider only when non-empty; an
        // empty title falls back to the "no title" string.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // For example, an empty artist hides the artist heading, line and text, and
                    // the album block directly under it moves up into that space.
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
                            // The scroll offset is applied in a posted runnable because the dialog
                            // has not been laid out while it is being prepared. It is restored
                            // only when a description is shown, since that is the long field.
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
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch chosen by the track type: stream metadata for
            // live streams, tag reading for bundled assets, and a remote lookup for other URIs.
            // Each path ends in onShowTrackInfo or showTrackInfo, which remove this dialog and
            // show dialog 2.
            if (gettingTrackItem != null) {
                final AudioItem item = gettingTrackItem;
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml, or has a null URI, gets empty
                    // metadata without any network request.
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackItem = item;
                        final StreamInfoTask.DownloadListener2 l = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    onShowTrackInfo(item, metadata);
                                }
                            };
                        StreamInfoTask streamTask = new StreamInfoTask(l);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        onShowTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    final TrackInfoListener l = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Bundled assets are opened through the AssetManager; for example, a playlist
                    // folder "music" and a URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(l);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(l);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, for example after a restore with nothing pending, the
                // spinner is removed on the next turn of the message loop rather than in the
                // middle of its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    // endregion

    // region onRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound-action numbers passed by requestAndSetRingtone (1, 2,
        // 3). They map to sound types 1, 2 and 4, so the alarm action sets type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneSound(pendingItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneSound(pendingItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneSound(pendingItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the result, including a denial or an unrelated
        // request code.
        pendingGroup = -1;
        pendingItem = -1;
    }
    // endregion

    // region onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    // endregion

    // region onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its own icon; otherwise the item is
        // taken out of the menu.
        if (showShareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists and its reference is stored for
        // the animation helpers. A spin requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    // endregion

    // region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen always reports that there is no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop is sent to the service as a startService command using the action string the
            // service provides; with no service nothing is sent, but the item still counts as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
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

            // The shuffle items change the mode silently (null message) and leave handled false,
            // so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Refresh saves the list position before asking the manager to expand again, so the
            // list can return to the same spot when the new playlist is shown.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                String key = "Radio83231";
                Analytics.logEvent("Radio", "Refresh", key);
                handled = true;
                break;

            case R.id.share:
                // The share text is built from the service's now-playing text when the service has
                // a track, with the stream URI added for remote items; it is built from the
                // playlist's current item otherwise. For example, a remote "Morning Show" gives
                // the listening-to string for that title, a space, then the URI.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String msg;
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                        nowPlayingText = msg;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 from getCurrentIndex means no track is current, and then nothing is taken
                    // from the playlist.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item1);
                    }
                }
                // With nothing playing and no current track, the text falls back to "listening to"
                // followed by the app label.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, themeAccent));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    // endregion

    // region onItemClick
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String key = "Radio83231";
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", key);
    }
    // endregion

    // region onContextMenu
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // The menu item's group id encodes the action and its item id encodes the track index;
        // onContextItemSelected decodes both. Entries appear only for a valid index, and the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    // endregion

    // region onContextItemSelected
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the index of the track that was long-clicked
        // We stored it above as the ID of the menu item
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Cases that need the service to run a command leave it in intent, which is started once
        // after the switch; cases that call a bound service directly leave intent null.
        AudioItem audioItem;
        Intent intent = null;
        int id = item.getGroupId();
        switch (id) {
            // Non-downloadable items and live streams are never downloaded. Without a bound cache
            // service the request becomes an intent to the service with auto-play off; with one it
            // is made directly.
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // The PLAY intent is built first and wrapped in a PendingIntent that the cache service
            // fires once the download finishes. It carries the track, playlist id, manager prefix,
            // title and a second PendingIntent that reloads the saved playlist. The two
            // PendingIntents take separate RequestCodes.next() values.
            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        AudioItem itemToPlay = audioItem;

                        Playlist playlistCopy = playlist;
                        String newTitle = itemToPlay.title;

                        Intent intent1 = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        intent1.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                        intent1.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            intent1.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        intent1.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83231_PlaylistManager.getActionPrefix());
                        if (newTitle != null && !newTitle.isEmpty()) {
                            intent1.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", newTitle);
                        }

                        // Create an Intent to load the playlist in the PlaylistManager
                        Intent loadIntent = Radio83231_PlaylistManager.createLoadIntent(this, "Radio83231_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        intent1.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // When the file is cached, autoplay it
                        PendingIntent pendingResult = PendingIntent.getService(this, requestCode, intent1, 0);
                        // With a bound cache service the download is handed over directly.
                        // Otherwise the service is started here and intent is set back to null, so
                        // the start after the switch does not send the command a second time.
                        if (pendingResult != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingResult);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(intent);
                                intent = null;
                            }
                            String key = "Radio83231";
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", key);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Deleting follows the same split: an intent when the cache service is not bound, a
            // direct call when it is.
            case 19: // delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Resetting a track the service is currently playing from this playlist also resets
            // the service's own position. Any other track only has its saved progress zeroed in
            // the cache. The list is redrawn only if something changed.
            case 18: // reset resume position
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        // Stop the track if it's currently playing locally
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Both play group ids behave the same and are logged as a play.
            case 14: // play
            case 15:
                playTrack(trackIndex);
                String key = "Radio83231";
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", key);
                break;
            // Pause and stop are sent only when the long-pressed track is the service's current
            // track on this same playlist.
            case 16: // pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // Setting the item before showDialog(3) matters, because onPrepareDialog reads it to
            // start the fetch.
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sharing a single track uses the same text builder as the menu share, with the
            // app-label fallback.
            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, themeAccent));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Each sound action first needs permission to write system settings (always granted
            // below API 23). If that is missing, the settings screen is opened and
            // onActivityResult resumes the action.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // A single startService covers every case that prepared an intent.
        if (intent != null) {
            startService(intent);
        }
        return true;
    } // endregion

    // region onBackPressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    // endregion

    // region onResume
    @Override
    public void onResume() {
        super.onResume();
    }
    // endregion

    // region onPause
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so it can be restored when the list is
        // rebuilt.
        saveScrollPosition();
        retainingInstance = false;
    }
    // endregion

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down only for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // region onRestart
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists return to the manager when the screen comes back. The stored
        // status picks the path: EXPANDED expands again, SAVED reloads a copy up to a day old, and
        // any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83231_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }
    // endregion

    // region onStart
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 3, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Attempt to bind to the audio service
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start while not bound; its connection callback
        // switches files and merges the old cache.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The audio receiver hears state, now-playing text, position, track change and error
        // broadcasts; it drops them all unless the service is playing this screen's playlist.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On the first start the service is not connected yet, so the state is brought up to date
        // again in onServiceConnected.
        updatePlaybackState();
    }
    // endregion

    // region onStop
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Radio83231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears bindRequested as well, so the next onStart binds again.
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

        // The cached title and seek bar views are dropped so they are looked up again after the
        // next start; updatePlaybackState also uses a null title view as its signal to rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    // endregion

    // region onRestoreInstanceState
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    // endregion

    // region onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings screen. The result code is not
        // consulted; permission is checked again directly and the pending action resumes only if
        // both pending values are set.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItem != -1) {
                        requestAndSetRingtone(pendingGroup, pendingItem);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // endregion

    // region onDestroy
    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback cannot post dialogs for a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    // endregion

    // region onClick
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play gives this playlist to the service and asks it to play the playlist's current
        // index. The index is 0 only when there is no playlist; getCurrentIndex can give -1, and
        // that value is sent unchanged.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(intent);

                String key = "Radio83231";
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", key);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Move to the previous track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Move to the next track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    // endregion

    @Override
    protected void onToolbarSwatchReady(int color, int colorLight) {
        // -1 means no swatch colour; the controls background is then left as it is, and colorLight
        // alone goes on to applyToolbarColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout music = (LinearLayout) findViewById(R.id.music_controls);
            if (music != null) {
                music.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorLight);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio83231_activity_title);
        return title;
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
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container once delayed ads are allowed.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyToolbarColor(int color) {
        // -1 asks for the primary colour of the theme's toolbar_theme. If the theme has no such
        // attribute, accentColor keeps its previous value.
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The light variant defaults to the accent itself and is replaced by the theme's secondary
        // colour when toolbar_theme exists.
        accentColorLight = accentColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColorLight = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take the
        // accent; title and time text use the same colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }



    // region refresh icon
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows it as in progress. Before the menu exists
        // the request is stored, and onCreateOptionsMenu starts it: onCreate calls this, the flag
        // becomes true, and the menu then expands the item.
        boolean handled = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            handled = true;
        }
        startProgressWhenReady = ! handled;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Stopping always clears the deferred request, so a menu built afterwards does not start
        // spinning.
        startProgressWhenReady = false;
    } // endregion

    // region utility
    private boolean isPlaylistPlaying() {
        // True when the service holds this same playlist, whether or not audio is actually
        // playing; the receivers and controls use it to ignore service activity that belongs to
        // another playlist.
        boolean result = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // A null URI counts as not different, so such a stream skips the metadata fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant from API 23 onward; older versions always
        // allow it.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String message) {
        // A single Toast is reused, so quick successive messages replace each other instead of
        // queueing; null or empty messages are dropped.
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

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button id it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE values.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins over everything else; Enum.valueOf throws on a stored name
        // that no longer matches a ShuffleMode. Without a saved value the mode comes from the
        // local playlist, then the service, and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String saved = preferences.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both playlist objects, since the service may hold a different
        // instance than this screen, and commit writes the preference synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service through its setter and to the local playlist directly
        // before being saved; the loaded and expanded playlist handlers still reset it to OFF.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String buildNowPlayingText(AudioItem track) {
        // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
        // and a remote track appends a space and its URI. With no title, the URI alone is used.
        // The result always passes through the listening-to string, even when the name is empty.
        String trackName = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
                trackName = trackTitle;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    private String getSoundTypeLabel(int soundType) {
        int labelId;
        // Sound types 1, 2 and 4 have labels; any other value, 3 included, throws
        // IllegalArgumentException, so callers must map the alarm action (3) to type 4 first.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the activity type and adds a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    } // endregion

    // region Playlist
    private void expandPlaylist() {
        // The manager is handed a playlist template that has a path, modes and id but no tracks,
        // and it receives the track arrays as resource ids instead. SAVE_AFTER_EXPANDING makes it
        // persist the result itself, and the outcome arrives as a PLAYLIST_EXPANDED or ERROR
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83231_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83231/radio_playlist_56";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio83231_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83231_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83231_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83231_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83231_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83231_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity; with nothing stored, the list
        // scrolls to position 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (an empty list or no fully
            // visible row) is stored as 0. Playback state and current index are saved in the same
            // commit when a playlist exists.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.action.SAVE", null, this,
                Radio83231_PlaylistManager.class);
        // The playlist itself does not travel in the intent; it is placed in the manager's static
        // hand-off before the service is started, so it is already there when the SAVE action is
        // handled.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83231_playlist.json");

        // Store the playlist in the PlaylistManager
        Radio83231_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(final long newerThanMillis) {
        // Create an Intent to load the playlist in the PlaylistManager
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.action.LOAD", null,
                this, Radio83231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83231_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", newerThanMillis);
        startService(intent);
    }

    // Brings the service's playlist in line with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist before calling, so inside this method playlist and
        // newPlaylist are the same object. A service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's copy differs in content, it is replaced only if it is the
                // same playlist by identity; a different playlist returns early and leaves the
                // service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the now-playing item is looked up in the new list, by item first
                    // and then by URI. For example, if the service is at index 2 but plays a track
                    // now at index 5 in the new list, index 5 is applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Ensure the current index is set correctly
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid, including -1, leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Store the playback state in the new playlist
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the playlist in the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Without a recycler view there is nothing to refresh and auto-play is not attempted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this screen as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83231));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and a connected service; if either is missing, the
        // pending flags stay set for onServiceConnected. A track from the intent plays when the
        // service is active, or is paused on another playlist, and it is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( (audioService.isActive()) ||
                     ( audioService.isPaused() && ! isSamePlaylist) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // A generic auto-play starts at track 0 under the same service condition; the flag
                // is cleared once this point is reached, whether or not play was sent.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( (audioService.isActive()) ||
                     ( audioService.isPaused() && !isSamePlaylist) ) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    // endregion

    // region updatePlaybackState
    private void updatePlaybackState() {
        // Nothing is touched unless the service is on this playlist. The title is rewritten only
        // when the cached title view has been dropped, which playTrack and onStop do on purpose.
        if (audioService != null && isPlaylistPlaying()) {
            // Get the track title and position in the track
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // -1 from getPosition shows as "0:00"; otherwise the millisecond position is
                // formatted by TimeFormatter.
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // Schedule the next progress update
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    private void updateControlVisibility(boolean isPlaying) {
        // The flag is true only while playing this screen's playlist; when true, play is hidden
        // and pause is shown, and otherwise the reverse.
        boolean canShowPlayButton = false;
        if (isPlaying && isPlaylistPlaying()) {
            canShowPlayButton = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canShowPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canShowPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the title can be saved and restored
        // with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    // endregion

    // region playTrack
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index is set before the item is checked, so an index the adapter cannot
            // resolve still moves the local cursor but sends nothing to the service.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The PLAY intent with the index goes to the service. Dropping the title view makes
            // the next updatePlaybackState write the new track's title.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // If the service isn't bound, bind it
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }
    // endregion

    // region Ringtone
    private void requestWriteSettingsPermission(final int actionType, final int position) {
        // The action and track are remembered first, because the system settings screen returns
        // through onActivityResult with only its request code.
        pendingGroup = actionType;
        pendingItem = position;
        String permissionDescription = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionDescription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package with request code
                        // 50, the code onActivityResult resumes on.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, back or any other button drops the pending action.
                        pendingGroup = -1;
                        pendingItem = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItem = -1;
            }
        });
    }

    private void requestAndSetRingtone(int actionType, final int position) {
        // The pending values are stored before the storage check, so a permission reply can resume
        // the same action.
        pendingGroup = actionType;
        pendingItem = position;

        // Ensure we have permission to write files to the external storage
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests explaining the request, a dialog comes first and OK asks
            // with pendingGroup as the request code; otherwise the request goes straight out with
            // the action number as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionDescription = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionDescription, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83231.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItem = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
            return;
        }

        // With storage permission granted, action 3 maps to sound type 4 here, just as it does in
        // onRequestPermissionsResult.
        switch (actionType) {
            case 1:
                setRingtoneSound(position, 1);
                break;
            case 2:
                setRingtoneSound(position, 2);
                break;
            case 3:
                setRingtoneSound(position, 4);
                break;
        }

        pendingGroup = -1;
        pendingItem = -1;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone. Each failure shows a toast and stops. On success,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtoneSound(int trackIndex, int soundType) {
        // Ensure we have access to the external storage
        if (isExternalStorageMounted()) {
            // Get the audio URI from the playlist track
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {

                    // Ensure the track is not streaming
                    if (item.type.isLiveStream()) {
                        String toastMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If this device does not have telephony support abort for Ringtone
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }
    // endregion

    // region onShowTrackInfo
    private void onShowTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the fetch state first means a later cancel of dialog 3 finds no task to stop.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // The listener may run off the UI thread, so the dialog work is posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutCast = "";
                    // Metadata is compared by reference with what StreamMetadata.empty() returns.
                    // Real metadata appends the song title after two line separators and fills a
                    // five-line status block: online or offline (status 0 means offline), current
                    // and unique listeners, peak, maximum and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutCast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline;

                        shoutCast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newline;

                        shoutCast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline;

                        shoutCast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newline;

                        shoutCast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCast;
                    // Streams have no artist, album or year, so those fields are blanked and their
                    // sections hide; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The spinner is removed before the info dialog opens, and scroll starts at
                    // the top for each new result.
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }
    // endregion

    // The track-info steps ShowEmptyTrackInfo call by name.
    void clearTrackInfo() {
        // Clears the same two fields that start both result handlers, so a new fetch can begin.
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    void refreshTrackInfoViews() {
        // Makes the next info dialog open scrolled to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The station's own track-info code has no step here.
    }

    // region showTrackInfo
    private void showTrackInfo(final AudioItem track, final TrackInfo info) {
        // Called by the asset and remote fetch listeners; the dialog work is posted to the UI
        // thread for the same reason as for streams.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoShoutcast = "";
                    // Empty info, compared by reference with TrackInfo.empty(), shows the track's
                    // own title, year and description, with artist and album blanked.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title;
                        String artist;
                        String album;
                        String year;
                        String description;
                        String shoutCast = "";

                        String text = info.format();
                        // A non-empty format other than "Unknown." adds a second line to the
                        // title, built from the metadata_current_listeners string and
                        // info.description().
                        if (text != null && text.length() > 0 &&
                        !"Unknown.".equals(info.format())) {
                            title = track.title + newline + newline +
                                    getString(R.string.metadata_current_listeners, info.description());
                        } else {
                            title = track.title;
                        }

                        artist = info.artist;
                        album = info.album;
                        year = track.year;
                        // The description comes from the info's title, trimmed; it falls back to
                        // the track's description when it is empty or contains "icecast server".
                        description = info.title;
                        if (description != null) {
                            description = description.trim();
                        }

                        if (description == null ||
                                description.length() == 0 ||
                                description.contains("icecast server")) {
                            description = track.description;
                        }
                        if (description != null) {
                            description = description.trim();
                        }

                        trackInfoTitle = title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = shoutCast;
                        trackInfoDescription = description;
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = track.year;
                        trackInfoDescription = track.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }
    // endregion

    // region AudioServiceReceiver
    /**
     * This class listens for broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // region onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is on another playlist, so one screen's
            // controls do not react to audio started elsewhere.
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                // The player type is read but not used to choose anything.
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // The state must be an AudioService.PlaybackState constant name; Enum.valueOf throws on a
                // null or unknown string. States not listed change nothing here but still trigger
                // the list redraw below.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and stops the time from blinking.
                    case Paused:
                        // Update the play/pause button state
                        updateControlVisibility(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero, shows play, and makes "0:00"
                    // blink. It blanks the title unless the title already shows the "no track"
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlVisibility(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blank the track title
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the upcoming title, switches to the pause button, and resets
                    // the position while the time blinks.
                    case Preparing:
                        // This state indicates that a new track is about to be loaded
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the play/pause button state
                        updateControlVisibility(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Update the seekbar and the current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setTimeText(timeText);
                        break;
                    // Playing refreshes title, time and progress scheduling through
                    // updatePlaybackState.
                    case Playing:
                        updatePlaybackState();
                        updateControlVisibility(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Every state change redraws the list so the row markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {

                // This can be a periodic event as well as a seek notification
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 and is formatted the same way whether or not the
                    // seek bar is present.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }

            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Missing text shows the "no track" string. Real text is blanked while the service
                // is stopped, unless the title currently shows the "no track" text.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Blank the text if we're stopped
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {

                // Show the error message
                String errMsg = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
        // endregion
    }
    // endregion

    // region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // region onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each playlist arriving from the manager replaces this screen's playlist, with repeat
            // reset to OFF and shuffle taken from preferences, then goes to the service and the
            // list.
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; a connected service with no playlist counts as a match.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83231_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the loaded playlist as our current playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure we sync audioService and playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is saved again through the manager right after it is
                    // shown.
                    savePlaylist();

                    // When the service held the old version of this playlist, it is given the new
                    // one even if syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved copy that can be used, the playlist is built by expansion
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load but without saving, since the expand
                // request already asked the manager to save.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio83231_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Set the expanded playlist as our current playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure we sync audioService and playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Set the expanded playlist in the service if we're playing it
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after any expansion reply, including one without a playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app416902.Radio83231.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR status is parsed with Enum.valueOf, so an unknown name throws; only
                // ERROR_EXPANDING stops the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
        // endregion

    }
    // endregion

    // region progressUpdater
    /**
     * This runnable updates the progress bar in the player control surface.
     * It reschedules itself every second while the track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With the seek bar present, its progress and the time are both updated and the next
            // tick is posted on it; otherwise only the time updates and the tick is posted on the
            // time view. Ticks continue only while the service reports playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Schedule the next progress update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    // Schedule the next progress update
                    if (audioService.isPlaying()) {
                        //noinspection ConstantConditions
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // endregion

    // region SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // region onReceive
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
        // endregion
    }
    // endregion

    // region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // region onReceive
        @Override
        public void onReceive(Context context, Intent intent) {
        }
        // endregion
    }
    // endregion

    // region PlaylistCacheTask
    /**
     * Goes through the current playlist in a background thread and brings
     * the cache state of each track up to date with the files on disk and
     * the state of the audio service.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * The screen whose playlist, services and list this task reconciles; it must be set before
         * the task runs, because every step reads through it.
         */
        Radio83231 activity;

        // region doInBackground
        @Override
        protected Object doInBackground(Object[] params) {
            // Work happens only with both a playlist and a bound cache service; otherwise the task
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean changed = false;
                boolean onWifi = NetworkState.isDownloadAllowed();
                // Queued downloads are re-requested only while the network is connected.
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The now-playing item is taken from the service only when it holds this same
                    // playlist; otherwise the empty item stands in for it in the comparisons
                    // below.
                    boolean isPlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Iterate through the playlist
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Cancellation is checked before each track, so onStop stops the scan at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                        // Does the URI exist in the cache?
                        if (activity.audioCacheService.isInCache(itemUri)) {
                            // Get the CacheItem
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // Is the cached file gone?
                            if (cacheItem.complete) {
                                if ((activity.isCachedFile(activity,
                                        cacheItem.fileName) ? true : false) == false) {
                                    // Yes, clear the complete flag in the CacheItem
                                    activity.audioCacheService.setComplete(itemUri, false);
                                    changed = true;
                                }
                            } else  {
                                // Downloaded but not marked complete?
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Yes is the file present?
                                    if ((activity.isCachedFile(activity, cacheItem.fileName) ? true : false) == true) {
                                        // Yes, set the complete flag
                                        activity.audioCacheService.setComplete(itemUri, true);
                                    } else {
                                        // No, reset the status to NONE
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // Are we queued for download?
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued item is requested again only if it is downloadable and not
                            // a live stream.
                            if (connected && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // Set back to STOPPED unless it is the track being played
                                if ( ! (isPlaylistMatch && isNowPlaying)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Is this the currently playing track?
                        if (isPlaylistMatch && isNowPlaying) {
                            CacheItem.CacheState newState;
                            // Yes, set the status
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(itemUri, newState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setStatus(itemUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Iterate through the playlist
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        // Does the URI exist in the cache?
                        if (activity.audioCacheService.isInCache(itemUri)) {
                            // Get the CacheItem
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // Is the cached file gone?
                            if (cacheItem.complete) {
                                if (activity.isCachedFile(activity, cacheItem.fileName) ? true : false) {
                                } else {
                                    // Yes, clear the complete flag in the CacheItem
                                    activity.audioCacheService.setComplete(itemUri, false);
                                    changed = true;
                                }
                            } else  {
                                // Downloaded but not marked complete?
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Yes is the file present?
                                    if (activity.isCachedFile(activity, cacheItem.fileName) ? true : false) {
                                        // Yes, set the complete flag
                                        activity.audioCacheService.setComplete(itemUri, true);
                                    } else {
                                        // No, reset the status to NONE
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // Autoboxed to a Boolean; onPostExecute unboxes it.
                return changed;
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.FALSE;
        }
        // endregion

        // region onPostExecute
        @Override
        protected void onPostExecute(Object o) {
            boolean changed = ((Boolean) o).booleanValue();
            // The list is redrawn only for a scan that changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // endregion

        // region onCancelled
        @Override
        protected void onCancelled() {
            // Do nothing
        } // endregion
    }
    // endregion
}
