/*
 * Drives a screen that lists radio stations and plays them through a bound AudioService, while a
 * bound AudioCacheService keeps per-track download state. The station list is either built at once
 * from resource arrays or loaded and expanded by Radio83205_PlaylistManager, which answers through
 * local broadcasts that swap a new Playlist into the RecyclerView. onStart binds both services and
 * registers the audio, ringtone and playlist receivers, and onStop unbinds and unregisters them,
 * so the service fields can be null at most points and callers check them. Clicks, menus and
 * permission callbacks lead to play, pause, stop, share, download, track-info dialogs or setting a
 * track as a system sound. Shuffle and repeat choices are kept in shared preferences.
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
 * Acts as click target for the control buttons and as item-click and context-menu listener for the
 * PlaylistAdapter2 rows, so one instance handles every user action on the screen.
 */
public class Radio83205 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Registered in onStart only while null and set back to null in onStop, so null means no
     * receiver is registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from onServiceConnected until onStop or a disconnect. It tells onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and before the connection callback arrives, so a second
     * onStart or playTrack does not bind twice. onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. A service
     * disconnect resets serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list shown in the RecyclerView. When the service already plays an equivalent list, this
     * field is pointed at the service's instance so both share the same current index.
     */
    private Playlist playlist;
    private static boolean firstLaunch = true;
    protected RecyclerView recyclerView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    // shoutcast info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Flags that decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. As set here, only sharing is offered.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;

    /**
     * Last toolbar swatch colour other than -1, used as the background of the music controls.
     */
    private int toolbarSwatchColor;

    protected LinearLayoutManager layoutManager;
    /**
     * When true the toolbar share item is forced to show as an action with its icon. When false it
     * is removed from the menu.
     */
    private boolean showShareAction = true;

    // background task to synchronize item.status with the CacheItems
    final class SyncCacheTask extends AsyncTask {

        Radio83205 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Only when downloads are allowed at this moment are queued entries restarted
                // further down.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                // With the audio service bound, the scan also fixes play-state statuses. Without
                // it, the else branch below only checks files on disk.
                if (owner.audioService != null) {
                    boolean playingSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() stands in for the
                    // playing item. Every use of isPlayingItem below is also gated on
                    // playingSamePlaylist.
                    AudioItem playingItem = playingSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // update cache info with current playlist's status
                    int n = owner.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) made in onStop ends
                    // the scan at the next track rather than after the whole list.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (owner.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                // A complete entry whose file is missing drops back to incomplete.
                                if (cacheItem.complete) {
                                    // the downloaded file is gone
                                    if (!owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check to see if the downloaded file exists
                                    if (owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(path, true);
                                    } else {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above, so the decisions below are based on that earlier
                                // snapshot.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // A queued download is restarted only for tracks that can be
                                // downloaded and are not live streams. Live entries stay queued.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // restart a queued download
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !isPlayingItem)) {
                                    // item is no longer the current one
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status comes from the service: playing and
                            // streaming gives STREAMING, playing alone gives PLAYING, paused gives
                            // PAUSED. Any other state leaves the status as it was.
                            if (playingSamePlaylist && isPlayingItem) {
                                // set the playing track's status
                                CacheItem.CacheState playingStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        // A service that is neither playing nor paused, for
                                        // example stopped, skips the status write and does not
                                        // count as a change.
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(path, playingStatus);
                                result = true;
                            }
                        }
                    }
                } else {
                    // update cache info with playlist info (currently just to adjust for changed network state)
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                // A complete entry whose file is still on disk needs no change and
                                // is skipped. A complete entry whose file is gone is marked
                                // incomplete.
                                if (cacheItem.complete) {
                                    if (owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setComplete(path, false);
                                } else {
                                    // Incomplete entries not marked DOWNLOADED are skipped, so
                                    // result is only set for entries that were actually rewritten.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // check to see if the downloaded file exists
                                    if (owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(path, true);
                                    } else {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // Stays false when the playlist or the cache service is missing, so onPostExecute does
            // no redraw.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground only ever returns a boolean, so this cast always succeeds.
            Boolean resultValue = (Boolean) result;
            // The whole list is redrawn only when a cache entry changed and the task was not
            // cancelled. A cancelled task skips any UI work.
            if (!isCancelled() && resultValue && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running cache sync, if any. onStop cancels it and clears the field.
     */
    private SyncCacheTask syncTask;

    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog, kept in fields so they survive recreation through the saved
     * bundle and are written into the views each time the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when the refresh spinner is asked for before the menu item exists. onCreateOptionsMenu
     * starts the spinner later and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the station list comes from Radio83205_PlaylistManager. It decides whether onStop
     * saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. It is cleared after
     * the first chance to auto-play, so playback starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It takes priority over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    /**
     * Flipped on each blink tick; the value before the flip decides whether the label is shown or
     * hidden on that tick.
     */
    private boolean labelVisible = false;

    // blinks the time label while playback is paused
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (labelVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * One Toast instance is created on first use and reused, with its text replaced for each new
     * message.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop buttons and the title and time text. applyThemeColor
     * replaces this default.
     */
    private int controlColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The seek bar, time label and title are looked up lazily on first use. onStop drops the seek
     * bar and title references so they are found again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * -1 means not fetched yet. onCreate fills it from AppLabels.getLabelId, and the share paths
     * use it to name the app when no track text is available.
     */
    int listColor = -1;
    /**
     * Pending permission request: the menu group (1, 2 or 3) and the list position the user
     * picked, despite the field name. -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionSoundType = -1;

    /**
     * Track whose info is being looked up. It is saved as "GettingTrackInfo" so recreation reopens
     * the lookup dialog.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup. The progress dialog's cancel handler and onDestroy cancel it and clear
     * the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewStatus to decide whether a stream lookup is
     * started. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh entry was removed, so
     * the spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListener cacheObserver;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the info dialog is open. Both dialog buttons clear it, and the saved value
     * decides whether the scroll offset is stored.
     */
    boolean showingTrackInfo;

    private int rotation = -1;

    /**
     * Static, so one ParentChecker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Created with the activity, so it runs posted work on the thread that built the activity.
     * Lookup callbacks post through it before touching dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83205_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Only a read-write mount counts: MEDIA_MOUNTED differs from MEDIA_MOUNTED_READ_ONLY, so a
     * read-only card fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Decided in order: the stored PLAYLIST_MODE preference, the local playlist's mode, the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getPreferences7().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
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
     * Asks the playlist manager service to load the saved JSON list, passing the maximum accepted
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.action.LOAD", null, this,
                Radio83205_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83205_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Writes the scroll index, playback state and current track to this activity's own
     * preferences, which are separate from the file getPreferences7 uses. The write uses commit,
     * so it finishes before the method returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, and that case is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // current playlist and track
                    if (playlist != null) {
                        // Playback state and current track are written only when a playlist
                        // exists. A screen without one keeps the values from the previous save.
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored listIndex, or to the top when none was saved. This has no effect
     * before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist from
     * resources or asks the playlist manager for it, and finally applies the theme colour.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83205_activity_title);
        // The stub becomes the radio controls. setInflatedId(-1) passes View.NO_ID, so the
        // inflated layout keeps its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, since they live in the
        // inflated layout. Each one is null-checked in case the layout lacks it.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched once, because -1 marks the field as unset.
        if (listColor == -1) {
            listColor = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog, status and menu flags. A saved pendingTrack also counts as
        // restoring track info, which later makes loadPlaylist accept only a fresh file.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title is shown again at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play extras are honoured only on a fresh creation. A recreated activity, for
            // example after rotation, gets -1 so playback is not restarted.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a launcher start without a bundle and without fromNotification gives true,
        // while a start from the notification gives false, so the service's current playback is
        // left alone.
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is not already loading or expanding, the list is started here.
        // Otherwise a broadcast from the running job will deliver it.
        if (!Radio83205_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83205_track_types,
                    R.array.Radio83205_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no info dialog shown or being restored, a saved list up to 86400000 ms (24
                // hours) old is accepted. Otherwise max age 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays
                // with automatic source, the stored shuffle mode and repeat off, then shown at
                // once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio83205/radio_playlist_25";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Radio83205_track_files,
                        R.array.Radio83205_track_titles,
                        R.array.Radio83205_track_descriptions,
                        R.array.Radio83205_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaybackMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // On a fresh creation while the manager is busy, the expandable and refresh flags are
            // computed here, since there is no bundle to restore them from.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83205_track_types,
                        R.array.Radio83205_track_files);
            }
            // An expansion already in progress gets its spinner started now, or deferred until the
            // menu exists.
            if (Radio83205_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust audio stream 3 while this screen is in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is read once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor take the toolbar theme's primary colour.
        applyThemeColor(-1);
    }

    /**
     * Builds the two dialogs this screen owns. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK and on cancel stops onSaveInstanceState from
                        // restoring a dialog the user closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and forgets the track.
                        // removeDialog discards the cached dialog, so the next showDialog builds a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Inflates the menu, then trims or configures the share and refresh entries from the screen's
     * flags before the superclass finishes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh entry is kept only for an expandable list. A spinner requested before the
        // menu existed starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The shuffle cases leave handled false, so the superclass
     * also receives them after the mode has been changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows a toast in every case, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // refresh playlist
                saveScrollPosition();
                expandPlaylist();
                // analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                // The refresh is logged as Radio, Refresh, Radio83205.
                Analytics.logEvent("Radio", "Refresh", "Radio83205");
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat modes are applied only when a playlist exists. Without one, the item
            // falls through to the superclass.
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

            // Asks the service to stop through its own stop action; nothing happens when no
            // service is bound.
            case R.id.stop:
                // stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text is taken from the first source that gives something: the service's
            // now-playing text plus the URI of a remote current item, else the local current item
            // through buildListeningText, else the app label. Example: now-playing "Song A" with a
            // remote item gives "listening_to(Song A) " followed by the stream URI.
            case R.id.share:
                String shareText = "";
                // indicate what station you're listening to and the current song
                if (audioService != null && audioService.hasTrack()) {
                    // get the currently playing track
                    String trackTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as empty, so that
                    // placeholder is never shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, listColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);

                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a playlist expansion in the manager service and shows the spinner. The result comes
     * back as PLAYLIST_EXPANDED or an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83205_PlaylistManager.class);
        boolean savePlaylist = true;
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio83205/radio_playlist_25";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // A template playlist with path, source, modes and owner class is handed to the manager
        // before startService, so it is in place when the EXPAND intent is handled.
        Radio83205_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83205_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83205_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83205_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83205_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83205_playlist.json");
        // Asks the manager to save the expanded list itself, which is why the EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylist);
        startService(intent);

        // animate the refresh item
        startRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view. Without the item, the request is deferred through
     * startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // menu not created yet, start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears any deferred start, so
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Playing counts only when the service plays this screen's playlist; otherwise the play button
     * is shown. Example: a service playing another screen's list with playing=true still shows
     * play and hides pause.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as intents. Previous and
     * next go to the service when it plays this list, and otherwise move the local cursor. The
     * shuffle and repeat indicators cycle modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local list is handed to the service first, so the play intent's index
                    // refers to this list. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83205");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying already ensures audioService is not null, so the service can
                // be used directly here.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                // When the service is not playing this list, only the local cursor moves and the
                // rows are redrawn to show the new current track.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, based on the value getPlaybackMode
                // reports, and tells the user the result.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the
                // current mode counts as OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Applies the mode to the local list and to the service's list, which can be different
     * objects, then stores it under PLAYLIST_MODE. getPlaybackMode reads that key before anything
     * else. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and on the local list, and stores it under REPEAT_MODE
     * in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Binds both services and registers the three receivers, each guarded so repeated calls do not
     * duplicate them. The final updateNowPlaying has no effect until the audio service has
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bind the service
        if (!serviceBound && !bindPending) {
            // Marked before bindService returns, because the connection callback arrives later and
            // another bind attempt could come first.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Only the audio receiver's actions are handled with content. The ringtone and playlist
        // receivers are registered the same way, each only while its field is null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the spinner. onStart
     * restores the bindings and receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio83205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // Dropping the cached title and seek bar makes the next use look them up again.
        // updateNowPlaying rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground, and
     * clears the retain flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, refreshes the ad and reacts to the manager's stored status: EXPANDED
     * starts a new expansion, SAVED reloads a file up to 24 hours old. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83205_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The text colour is always passed
     * to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // bind to the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef.get(). Every later use checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            // A service already paused on this list restarts the blinking time label.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // if playing a compatible playlist, take over the service's list
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // send local playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed when the service is stopped, or paused on another list.
                // Example: paused on this same list gives false, so the user's paused track is not
                // replaced.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track wins over autoPlayPending, and both are cleared, so only the
                // first connection can auto-play. If the playlist was still null, this block is
                // skipped and refreshList makes the decision later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared file "audio_cache.dat", then
     * mergeAndDelete is called with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // load file list
            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio83205" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A disconnect clears the bound flag and the observer, but audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the shown
     * one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if we're playing the current playlist, keep the playlist
                boolean playingSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded list always starts with repeat off, and its shuffle mode is taken from
                // getPlaybackMode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio83205_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // continue with the newPlaylist
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is merged into the new list before refreshList,
                    // so the adapter and any auto-play start from the service's position.
                    // savePlaylist then passes the list back to the manager.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // If the service is paused on this list, the time label starts blinking again
                    // after the swap.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without savePlaylist, because the expansion intent set
                // SAVE_AFTER_EXPANDING.
                boolean playingSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio83205_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // continue with the newPlaylist
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR action reaches the status check; PLAYLIST_SAVED and any other action
            // end here with no effect.
            if (!"com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, or valueOf
                    // throws. Only ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * Mirrors the audio service's broadcasts onto the controls, title and time label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // started elsewhere does not change these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the seek bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play. The title is blanked unless it
                    // already shows the no_track text, so that placeholder stays.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time label until playback resumes
                    // or stops.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // refresh list to show playing/paused state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is blanked, unless the current title is already no_track.
                // Example: stopped, title "Song A", new text "Song B" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // take over the service's current track and state if it plays a compatible playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list equals the playlist field (in the receiver this is
                // already the new list), no index mapping is done and only the playback state is
                // copied.
                if (!svcPlaylist.isEqualTo((Object) playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it points at the item the
                    // service reports as current. Otherwise that item is searched in the new list
                    // by identity, then by URI. Example: the playing item sits at index 4 in the
                    // new list, so 4 is used.
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // convert the playing item to its index in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the two lists match by isSameAs.
     * Most UI updates from the service depend on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when it plays this list.
     * While playing, progressRunnable is scheduled one second ahead to keep the time moving.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the view reference was cleared, which happens
                // in onStop and playTrack. Otherwise the broadcast text stays.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Looks up the seek bar if needed, puts it and the time label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The blink tick toggles the time label each run until stopBlinking.
     */
    private void startBlinking() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time label exists. The label is forced visible afterwards,
        // so a tick that hid it does not leave it hidden.
        if (progressTimer != null && timeCurrentView != null) {
            progressTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for type 1 a phone radio. Only then is SetRingtoneService started with the item,
     * folder and type. Each failed check shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    // check here for live, non-downloadable track
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only 1, 2 and 4, so any other type throws while
                        // building this toast.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Example: type 2 on a device without a phone radio proceeds, while type 1
                    // there shows the wifi-only toast.
                    if (hasPhoneService() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog, lookup and menu state that onCreate restores. The info dialog's scroll
     * offset is stored only while the dialog is open and its view exists, and reads back as 0
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For the progress dialog, starts the lookup that fits the pending track: a stream query for a
     * live stream, asset metadata for an asset, a remote fetch for anything else. For the info
     * dialog, writes the stored fields into its views, hiding empty sections.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream's URI equal to lastBadHtml skips the query, and the dialog
                    // opens with empty stream metadata instead.
                    if (isNewStatus(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask.DownloadListener2 listener = new StreamMetadataListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrack = item;
                // The callback clears the lookup state, then posts to handler so the dialog swap
                // and the field writes run on the handler's thread. Shoutcast text is cleared and
                // scroll resets to the top.
                TrackInfoListener.EmptyOnFailure listener = new TrackInfoListener.EmptyOnFailure() {
                    @Override
                    public void onTrackInfo(final TrackInfo voiceInfo) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = voiceInfo.getTitle();
                                    trackInfoArtist = voiceInfo.getArtist();
                                    trackInfoAlbum = voiceInfo.getAlbum();
                                    trackInfoYear = voiceInfo.getYear();
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = voiceInfo.getDescription();
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3". A null or
                        // empty folder opens the URI alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // no track, must be a problem with service/receivers being out of sync
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        } else if (id == DIALOG_TRACK_INFO) {
            // Does nothing unless the dialog is flagged as showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title shows the track_has_no_title string.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section below shows its heading, rule and text only when the field is
            // non-empty, and hides all three otherwise. The artist, album, year, shoutcast and
            // description sections work the same way.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistUnderlineView != null) {
                    artistUnderlineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistUnderlineView != null) {
                    artistUnderlineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumUnderlineView != null) {
                    albumUnderlineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumUnderlineView != null) {
                    albumUnderlineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearUnderlineView != null) {
                    yearUnderlineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearUnderlineView != null) {
                    yearUnderlineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastUnderlineView != null) {
                    shoutcastUnderlineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastUnderlineView != null) {
                    shoutcastUnderlineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionUnderlineView != null) {
                    descriptionUnderlineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a posted step so it runs after the
                        // new text has been laid out. This happens only when a description is
                        // shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionUnderlineView != null) {
                    descriptionUnderlineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Counts as having phone service when no TelephonyManager is available, or when the phone type
     * is anything but PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager's current playlist is set before the SAVE intent goes out, so the job writes
     * this list. The receiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83205.PlaylistManager.action.SAVE", null, this,
                Radio83205_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83205_playlist.json");
        Radio83205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each entry's item id is the list position, which onContextItemSelected reads back. The group
     * id picks the action. Nothing is added for an invalid position, and track info (group 6)
     * needs a real item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check setAsSound makes for
            // type 1.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * False for null, and false when the value equals lastBadHtml.
     */
    private boolean isNewStatus(String status) {
        return (status != null && !status.equals(lastBadHtml));
    }

    // ContextMenu
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83205");
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Builds a play intent the cache service fires after the download,
                        // carrying the index, playlist id, manager prefix, title and a
                        // PendingIntent that reloads the saved list. Each PendingIntent gets its
                        // own RequestCodes.next() code, since getService with equal intents and
                        // the same code returns one PendingIntent.
                        int requestCode = RequestCodes.next();
                        // download the track and play it once cached
                        Playlist cachePlaylist = playlist;
                        String cacheTitle = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83205_PlaylistManager.getActionPrefix());
                        if (cacheTitle != null && !cacheTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", cacheTitle);
                        }
                        Intent loadIntent = Radio83205_PlaylistManager.createLoadIntent(this, "Radio83205_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly
                            // with the play PendingIntent. Otherwise the service is started with a
                            // DOWNLOAD intent carrying the URI and auto-play extras.
                            if (audioCacheService != null) {
                                // use shared download service
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83205");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Downloads are requested only for downloadable tracks that are not live
                    // streams. Others are ignored without a message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // use shared download service
                            audioCacheService.requestDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 16:
                // Pause and stop affect the service only when the chosen row is the current track
                // of the list the service is playing. Another row is ignored.
                if (audioService != null && playlist != null) {
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playingSame && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playingSame && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // For the playing track, resets the service's position and zeroes the cache
                // progress. For another track, only zeroes the progress when the cache service is
                // bound. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean downloadCancelled = false;
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                    if (playingSame && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        downloadCancelled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        downloadCancelled = true;
                    }
                    if (downloadCancelled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Deletion goes to the bound cache service, or falls back to a DELETE
                        // intent with the track's URI.
                        if (audioCacheService != null) {
                            // use shared download service
                            audioCacheService.deleteDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 1:
                // On Android 6.0 and later, write-settings access is obtained first.
                // requestRingtonePermission then handles the storage permission and the actual
                // setting. Groups 2 and 3 work the same way.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // share this track with a friend
                if (showShareOption) {
                    // Shares the chosen row's track text. A missing item or playlist shows a
                    // toast, and nothing is sent.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String shareText = buildListeningText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, listColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            case 6:
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog
                        // reads it to choose the lookup.
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored. Any other position plays that row and logs the play.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83205");
    }

    /**
     * A named preferences file, unlike getPreferences(), which is private to this activity.
     * Shuffle and repeat modes live here.
     */
    private SharedPreferences getPreferences7() {
        Context context = this;
        return context.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 on. Earlier versions grant the
        // permission at install, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean val = Settings.System.canWrite(this);
            return val;
        }
        return true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart through the button
        // value. Back or tapping outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request and position, then explains the need. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult watches.
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionSoundType = position;
        String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        startActivityForResult(writeIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionSoundType = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelDismissListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionSoundType = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelDismissListener);
    }

    /**
     * Remembers the request and position and checks the storage permission. If it is missing, a
     * rationale dialog or a direct request follows, and onRequestPermissionsResult finishes the
     * job. If granted, it maps 1 to sound type 1, 2 to 2 and 3 to 4, calls setAsSound and clears
     * the pending state.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionSoundType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, so a
                                // request cleared in between is sent as -1.
                                ActivityCompat.requestPermissions(Radio83205.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionSoundType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelDismissListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionSoundType = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelDismissListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionSoundType = -1;
        }
    }

    /**
     * Uses the remembered position with the same mapping (3 becomes sound type 4). An empty
     * grantResults, as when the request is interrupted, sets nothing. Pending state is cleared in
     * every case. Unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionSoundType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionSoundType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionSoundType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system settings screen: if write access is now granted and a request
        // is pending, it continues with the storage step. Otherwise the pending state is dropped.
        if (requestCode == 50) {
            boolean val = canWriteSettings();
            if (val) {
                if (permissionRequestCode != -1 && permissionSoundType != -1) {
                    // continue the pending request
                    requestRingtonePermission(permissionRequestCode, permissionSoundType);
                }
            } else {
                permissionRequestCode = -1;
                permissionSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int name;
        switch (type) {
            case 1:
                name = R.string.ringtone;
                break;

            case 2:
                name = R.string.notification_sound;
                break;

            case 4:
                name = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(name);
    }

    /**
     * Example: title "Jazz", artist "A", empty album and year "1999" give "Jazz (A, 1999)",
     * followed by " " and the URI for a remote item. An empty title falls back to the URI. The
     * result is wrapped in the listening_to string, so it is not empty even for a null item.
     */
    private String buildListeningText(AudioItem currentItem) {
        String trackTitle = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                boolean valueValid[] = new boolean[3];
                String values[] = new String[valueValid.length];
                values[0] = currentItem.artist;
                values[1] = currentItem.album;
                values[2] = currentItem.year;
                for (int i = 0; i < values.length; i++) {
                    valueValid[i] = (values[i] != null && values[i].length() > 0);
                }
                if (valueValid[0] || valueValid[1] || valueValid[2]) {
                    // append the available details in parentheses
                    boolean added = false;
                    for (int i = 0; i < valueValid.length; i++) {
                        if (valueValid[i]) {
                            if (!added) {
                                trackTitle += " (";
                                trackTitle += values[i];
                                added = true;
                            } else {
                                String addition = ", " + values[i];
                                trackTitle += addition;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                if (currentItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else {
                // radio stations may have an empty title, but a URL
                if (currentItem.uri != null && currentItem.uri.length() > 0) {
                    trackTitle = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Moves the local cursor, then plays only when the adapter has an item at that position and a
     * service is bound. The list is handed to the service with the index, and the title reference
     * is dropped so updateNowPlaying rewrites it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        // The item is read through the adapter. Before refreshList has set one, the adapter is
        // null and nothing plays.
        AudioItem itemToPlay = adapter != null ? adapter.getItem(position) : null;
        if (itemToPlay != null && audioService != null) {
            // send list to service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            startService(intent);

            if (trackTitleView != null) {
                trackTitleView = null;
            }

            // If the service is not bound yet, the play intent is also used to bind, and the
            // connection callback refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Cancels any info lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file at the path the
     * service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void hideTrackInfoProgress() {
        // Both are cleared so the progress dialog's cancel handler and onDestroy find no lookup to
        // cancel.
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void refreshTrackInfoText() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void updateTrackInfoDialogState() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then in a posted step swaps the progress dialog for the
     * info dialog. The fields are filled from the item and metadata, and the scroll offset starts
     * at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // show dialog with track title, album, artist and year and description
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the stream's song title is added below the item title after a blank
     * line, and five status lines go into the shoutcast field. Empty metadata, compared by
     * identity with StreamMetadata.empty(), leaves only the item title. Artist, album and year are
     * cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        String status;
        if (info != null && info != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online, zero as offline. Example: status 1 with bitrate
            // 128 gives the online line followed by listener counts, peak, maximum and the bitrate
            // line.
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status = status + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            status = status + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
            status = status + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
            status = status + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Null or empty messages are skipped. Otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service position and re-posts itself every
     * second while the service is playing. It stops rescheduling once playback stops. Without a
     * seek bar only the label is updated, and a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int second = audioService.getPosition();
                    if (second != -1) {
                        seekBar.setProgress(second);
                        setTimeText(TimeFormatter.format(second));
                    } else {
                        seekBar.setProgress(second);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int second = audioService.getPosition();
                if (second != -1) {
                    setTimeText(TimeFormatter.format(second));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Looks up the time label on first use; the text is dropped when the layout has no such view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * -1 means the colour comes from the toolbar theme's primary colour. Without that theme,
     * controlColor keeps its previous value. A secondary colour is derived and stored, and the
     * control colour tints play, pause, stop and the title and time text.
     */
    private void applyThemeColor(int currentAccent) {
        if (currentAccent == -1) {
            // primary text color of the toolbar theme
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                currentAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                controlColor = currentAccent;
            }
        } else {
            controlColor = currentAccent;
        }
        // secondary controls
        secondaryColor = controlColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * scroll position. With both the list and the service present, it applies the same auto-play
     * rule as the connection callback and clears the pending flag once a decision is made.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83205));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service stopped plays track 2. Paused on this
                // same list plays nothing. Both cases reset autoPlayTrack to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
}
