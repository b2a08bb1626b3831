/*
 * Runs a screen that lists a radio playlist and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. For non-expandable resource data the playlist is
 * built inline in onCreate; otherwise Radio83198_PlaylistManager loads, expands or saves a JSON
 * copy and reports back by local broadcasts that PlaylistManagerReceiver handles. The playlist
 * field is shared with the service: connection and broadcast handlers either hand it over or adopt
 * the service's instance, so both sides agree on the current track. onStart binds both services
 * and registers the receivers, and onStop undoes each of those steps so the next onStart can
 * repeat them. Two side flows run through dialogs and permission callbacks: a track-info lookup
 * (context menu, progress dialog, async task, info dialog) and setting a track as a ringtone
 * (write-settings check, storage permission, SetRingtoneService).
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

import com.mivorio.dev278432.app416902.AudioService.PlaybackState;
import com.mivorio.dev278432.app416902.CacheItem.CacheState;
import com.mivorio.dev278432.app416902.Playlist.AdvanceReason;
import com.mivorio.dev278432.app416902.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app416902.Playlist.PlaylistSource;
import com.mivorio.dev278432.app416902.Playlist.RepeatMode;
import com.mivorio.dev278432.app416902.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter's item clicks and context-menu requests and the control buttons' clicks all come
 * back to this activity. The adapter's position doubles as the playlist index throughout.
 */
public class Radio83198 extends MivorioActivity implements PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener, View.OnClickListener {
    /**
     * Holds a PlaylistAdapter2 once setupAdapter has run. Several handlers cast getAdapter() to
     * that type and check it for null, because a broadcast or connection callback can arrive
     * before any adapter exists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null, and
     * syncProgressUi only writes the service's now-playing text while it is null, so clearing it
     * forces that text to be shown on the next sync.
     */
    private TextView trackTitleView;
    /**
     * Stays null until a Stopped broadcast looks up R.id.seekbar. onStop clears it again, so until
     * that broadcast arrives the progress code takes its branches that update only the time text.
     */
    private SeekBar progressBar;
    /**
     * Found on first use by setTimeText. progressRunnable posts itself on this view, and
     * progressTicker toggles its visibility, so both do nothing until the view has been found.
     */
    private TextView timeCurrentView;
    /**
     * Records a spinner request made before the refresh menu item existed. showRefreshSpinner sets
     * it when refreshMenuItem is null, and onCreateOptionsMenu shows the spinner once the item
     * exists. It is saved in the bundle so the request survives a rotation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true when
     * the playlist comes from the manager service, which is the only case where a refresh can
     * expand it again.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * clears it. onPrepareDialog fills the dialog only while this is true, and the flag is saved
     * in the bundle so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;

    // <editor-fold defaultstate="collapsed" desc="Constants">
    private static final String PARAM_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. The string is all that links a saved
     * value to its read, so both sides must keep using the same constant.
     */
    private static final String PARAM_LAST_BAD_HTML = "LastBad7Html";
    private static final String PARAM_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PARAM_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PARAM_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PARAM_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PARAM_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PARAM_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PARAM_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARAM_PROGRESS = "StartProgressWhenActionReady";
    private static final String PARAM_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PARAM_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PARAM_STATUS_TEXT = "StatusText";
    private static final String PARAM_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids of managed dialogs. onCreateDialog builds each one once and onPrepareDialog refreshes it
     * on every showDialog call. Any other id is passed to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Uses -1 as a marker for "not loaded yet". onCreate replaces it with AppLabels.getLabelId,
     * and the share paths pass it to AppLabels.getLabel when they need fallback text.
     */
    int artColor = -1; // wait to load until needed
    private static final String EVENT_CATEGORY = "Radio";

    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_ACTION_REFRESH = "Refresh";
    private static final String EVENT_LABEL = "Radio83198";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the runtime-permission codes 1 to 3, which requestRingtonePermission uses.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Equals 24 × 60 × 60 × 1000 ms, one day. It is sent as MAX_AGE_MILLISECS when a saved
     * playlist is reloaded in onCreate and onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Keys in the activity-private preferences written by saveListState. Only KEY_LIST_INDEX is
     * read back here, by restoreScrollPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Delay between reposts of progressRunnable. The time text therefore advances at most once per
     * second while playing.
     */
    private static final int TICK_INTERVAL_MILLISECS = 1000;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="local variables">
    String trackInfoTitle;
    /**
     * Text for the info dialog. showTrackInfo writes these fields, onPrepareDialog copies them
     * into trackInfoView, and the bundle keeps them across recreation, so the dialog can be
     * rebuilt without a new lookup.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is requested or running. Context-menu group 6 sets it, and
     * showTrackInfo, a failed asset open and a dialog cancel clear it. Its presence in the saved
     * bundle tells onCreate that a lookup was in progress.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task. It is kept so a progress-dialog cancel or onDestroy can stop it
     * with cancel(true).
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri in isTrackInfoChanged. When the two match, the stream
     * metadata fetch is skipped and the dialog opens with empty metadata. It is declared volatile
     * and saved in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When it is true the
     * playlist goes through the manager service: it is loaded in onCreate, saved in onStop and
     * reloaded or expanded in onRestart. When it is false the playlist is built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first of
     * onServiceConnected or setupAdapter that has both a playlist and a service consumes it and
     * sets it back to false.
     */
    private boolean autoPlayOnStart;

    /**
     * Set while onRetainCustomNonConfigurationInstance runs and cleared on the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;

    /**
     * The pending ringtone request, with -1 meaning none. The type is a menu group id (1 ringtone,
     * 2 notification, 3 alarm) and the track is a playlist index. Both survive the asynchronous
     * permission steps and are reset once any path finishes, whether it is granted, refused or
     * cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheListener pendingTrackInfoRequest;
    /**
     * Created once by showToast and then reused with new text, so repeated taps update the one
     * toast on screen instead of queuing several.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The task is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * ARGB defaults for the control tint until applyToolbarColor derives colors from the theme or
     * the swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintedColor = 0xDFFFFFFF;

    /**
     * A bind counts as pending from the bindService call until onServiceConnected sets the bound
     * flag. onStart checks both flags so it never issues a second bind while one is in flight, and
     * onStop clears both so the next start binds again.
     */
    private boolean playbackServiceBound = false;
    private boolean playbackBindPending = false;
    /**
     * Gate both the context-menu entries added in onCreateItemContextMenu and the handling of
     * groups 1 to 3 in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry in the item context menu (group 4). shareMenuEnabled
     * decides whether the options-menu share action stays in the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every progressTicker tick, so the time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Built on the thread that constructs the activity, which is the main thread. Task callbacks
     * use it so dialog and view changes run on the UI thread, after the current callback has
     * returned.
     */
    private final Handler handler = new Handler();
    private String statusText;
    /**
     * Read from the default display once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the description. onPrepareDialog applies it by posting to the scroll
     * view. showTrackInfo and prepareTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    private static boolean initialized = true;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only when there is no saved state.
     * -1 means none. It takes priority over autoPlayOnStart and is cleared once it has been
     * consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * A single static instance shared by every instance of this activity. isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarSwatchColor;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Service setup">
    private AudioService audioService;
    /**
     * These three receivers are non-null exactly while they are registered with broadcastManager.
     * onStart creates them and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Adopts playback state when AudioService connects. It syncs the UI, decides which playlist
     * instance the activity and service share, and then runs any auto-play that is still pending.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Relies on the service's onBind returning a ServiceBinder whose serviceRef yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackServiceBound = true;
            // The UI is synced first so the title, time and buttons match any playback that was
            // already running before the playlist hand-over below.
            syncProgressUi();
            // If the service is paused on this playlist, the time starts blinking at once, just as
            // a Paused broadcast would make it.
            if (null != audioService && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                // Blink the time while paused
                if (null != progressTicker) {
                    progressTicker.start();
                }
            }

            if (null != playlist && null != audioService) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist, with
                // auto-play turned off so the hand-over alone does not start audio.
                if (null == audioServicePlaylist || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity and adapter
                    // take the service's instance. Index changes made by the service then show up
                    // here, which a separate copy would not do.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Computed after the possible swap above. Auto-play may start only if the service
                // is stopped, or paused on another playlist. Example: if the service is paused on
                // this same playlist, mayPlay is false and the user's paused track stays as it is.
                boolean playbackChanged = !playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && playbackChanged);
                // An explicit track from the intent wins over the start-of-list default. Both
                // flags are cleared even when mayPlay is false, so a later reconnect cannot start
                // playback unexpectedly.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playbackServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which the download, cancel, delete and progress-reset menu
     * actions call directly while it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Each time the service connects, it is pointed at audio_cache.dat and then given the
            // Radio83198_cache.dat name, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83198_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A cache disconnect drops any pending track-info request along with the bound flag.
            pendingTrackInfoRequest = null;
        }
    };
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Time Ticker">
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                // The first tick has timeBlinkOn false, so it hides the view and sets the flag to
                // true. The next tick shows the view again, and so on.
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the position once per tick. It posts itself again only while the service reports
     * isPlaying, so the loop ends on pause or stop, and syncProgressUi or a Playing broadcast
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != progressBar) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The time then shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, TICK_INTERVAL_MILLISECS);
                    }
                } else {
                    // With no seek bar, only the time text is updated, and the repost goes through
                    // timeCurrentView instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, TICK_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Dialog Handlers">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // Cases that set handled to false fall through to super.onOptionsItemSelected as well. The
        // shuffle cases do this even after they have applied the mode.
        switch (item.getItemId()) {
            case R.id.stop:
                if (null != audioService) {
                    // Stop is sent as a service command intent using the service's own stop
                    // action. Playback stops through the same path used by the other controls.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat items act only once a playlist exists. Without one they are passed to the
            // superclass.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand request, so a new adapter can
                // restore it. expandPlaylist also shows the refresh spinner.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_REFRESH, EVENT_LABEL);
                break;
            case R.id.share: {
                // Share text is built in order: the service's now-playing text (unless it equals
                // the no_track string), then the current item's uri if that item is remote.
                // Without active playback it uses the current playlist item's label. Example:
                // now-playing "Song" on a remote item gives listening_to formatted with "Song",
                // followed by a space and the uri.
                String text = "";
                if (null != audioService && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (null != nowPlaying) {
                        if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (null != nowPlayingItem && nowPlayingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlayingItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                // When nothing above produced any text, the fallback is listening_to formatted
                // with the app label chosen by artColor.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, artColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while the dialog is meant to be open and its layout
                // has been inflated. The fields alone are not enough.
                if (showingTrackInfo && null != trackInfoView) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != titleText) {
                        // A null or empty title is replaced by the track_has_no_title string, so
                        // the title row is never blank.
                        titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider line and text only when its value is non-empty. Otherwise
                    // all three are GONE, so no empty block is left in the dialog.
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artistText) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artistText) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album section, using the same show-or-hide rule as the artist section.
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != albumText) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != albumText) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year section, using the same rule.
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != yearText) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != yearText) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream-status section. showTrackInfo fills it only for metadata that is not
                    // empty.
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Description section. Besides showing or hiding, it also restores the saved
                    // scroll offset.
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Set scroll position after layout is complete
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after layout. Before layout the
                                // content height is not yet known, so a direct scrollTo would not
                                // keep the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Three lookups are possible: stream metadata for a live stream, AssetInfoTask for
                // a bundled asset, and RemoteInfoTask for any other uri. Each one ends by calling
                // showTrackInfo.
                if (null != pendingAudioItem) {
                    final AudioItem audioItem = pendingAudioItem;
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml is not fetched again. The
                        // dialog opens at once with empty metadata.
                        if (isTrackInfoChanged(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onMetadata(StreamMetadata result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onFailure(String requestUrl, int result) {
                                    // A failure counts only if its url still matches the pending
                                    // item. After a cancel or a newer request cleared or replaced
                                    // pendingAudioItem, a late failure is ignored.
                                    if (null != pendingAudioItem && requestUrl.equals(pendingAudioItem.uri)) {
                                        final AudioItem badItem = pendingAudioItem;
                                        showTrackInfo(badItem, StreamMetadata.empty());
                                    }
                                }
                            });
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        // One listener serves both the asset and the remote lookup, since both
                        // report a StreamMetadata.
                        TrackInfoTask.Listener callbackHelper = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbackHelper);
                            pendingTask = assetInfoTask;
                            try {
                                String requestUrl = audioItem.uri;
                                // Assets live under the playlist's folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                                // null or empty folder opens the uri as it is.
                                String folder = null != Radio83198.this.playlist ?
                                        Radio83198.this.playlist.folder : null;
                                if (null != folder && !"".equals(folder)) {
                                    requestUrl = folder + "/" + requestUrl;
                                }
                                // openFd throws IOException when the asset path cannot be opened
                                // as a file descriptor. The catch below handles that case.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(requestUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup state is cleared and the dialog is still
                                // resolved with title-only info. The result is posted so it runs
                                // after this prepare call returns.
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbackHelper);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ends a lookup and opens the info dialog. The pending fields are cleared at once, so a
     * failure callback or cancel arriving later finds nothing to act on. All view work is posted
     * to the handler, because task callbacks may not run on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // metadata is compared by reference with the value StreamMetadata.empty()
                    // returns. Only real metadata fills the song title and the stream-status
                    // block.
                    if (null != metadata && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Tune" give "Station", a blank
                        // line, then "Tune". With an empty song title only "Station" is used.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                (audioItem.title + separator + separator + metadata.getSongTitle()) :
                                audioItem.title;
                        // Builds five lines joined by the line separator: online when status is
                        // non-zero and offline otherwise, then current and unique listeners, peak,
                        // max and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so their sections are
                    // hidden. The description comes from the item itself, not from the lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new result always opens with the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackInfoChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        pendingTask = null;
        pendingAudioItem = null;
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
        // Resets only the scroll offset. The text fields stay as showTrackInfo left them.
        trackInfoScrollY = 0;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Overrides">

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types that requestRingtonePermission passed in.
        // Each maps to a RingtoneManager type for the stored track. A denied or empty result does
        // nothing, and the pending request is cleared on every path, including the default one.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart. An EXPANDED status runs a new
        // expansion and skips the reload, while SAVED reloads the JSON with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // The mode goes to both the activity's playlist and the service's playlist, which may be
        // the same object. It is then stored by enum name under PLAYLIST_MODE, which
        // getPlaylistMode reads back with valueOf. commit writes synchronously.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (null != audioService) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (null != audioServicePlaylist) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getPreferences4();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and stay silent. The shuffle indicator passes text that describes
        // the new state.
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // The service receives the mode through its setter, and the local playlist has its field
        // set directly. The stored REPEAT_MODE name uses the same commit path as the shuffle mode.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPreferences4();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is shown as an always-visible icon when enabled and removed from the
        // menu otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-backed playlists. A spinner requested before
        // the menu existed is shown now, which is why the item reference is stored first.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                // The play button hands the playlist to the service and plays its current index,
                // or 0 when there is no playlist. The event is logged only when a service is
                // available.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                            null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is on this playlist, prev and next go to it as commands.
                // Otherwise only the local index moves and the list is redrawn, so nothing starts
                // playing.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode as getPlaylistMode resolves it.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist it starts
                // from OFF, so the first tap chooses ONE_TRACK.
                RepeatMode repeatMode = null != playlist ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist index and the group id selects the action. Id -1 and
        // unknown groups go to the superclass, and every handled group returns true.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Ringtone groups first need the write-settings grant and then storage permission.
                // When the grant is missing, the write-settings flow records the request and
                // resumes it from onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Shares the chosen item's label. A missing item or playlist shows an error toast
                // instead, and no activity is started.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, artColor));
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
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // Setting pendingAudioItem before showDialog matters: onPrepareDialog
                        // reads it to choose and start the lookup.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: {
                boolean started = false;
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams. Other items do nothing and log nothing.
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate RequestCodes values keep the play and the load
                        // PendingIntents distinct. PendingIntents with equal intents and the same
                        // request code would otherwise be treated as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (null != currentPlaylist) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83198_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads
                        // Radio83198_playlist.json through the manager service, along with the
                        // playlist id, the manager's action prefix and the title if it is
                        // non-empty.
                        Intent loadIntent = Radio83198_PlaylistManager.createLoadIntent(this,
                                "Radio83198_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != pendingIntent) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD command with AUTOPLAY set and the play
                            // PendingIntent attached.
                            if (null != audioCacheService) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            started = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (started) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
                }
                break;
            }
            case 12: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download: it is a DOWNLOAD command with AUTOPLAY false when the
                        // cache service is unbound, and requestDownload when it is bound.
                        if (null == audioCacheService) {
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
                break;
            }
            case 13:
                // Cancel runs only while the cache service is bound. No command-intent fallback
                // exists for it.
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
                break;
            case 16:
                // Pause acts only when the chosen row is the current track of the playlist the
                // service holds. Otherwise the menu action does nothing.
                if (null != audioService && null != playlist) {
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop uses the same current-track check as pause.
                if (null != audioService && null != playlist) {
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: {
                // Reset position: for the current track it resets the service position and, when
                // bound, the cache progress. For other tracks only the cache progress is reset,
                // which needs the bound cache service. The list is redrawn only after a change.
                if (null != audioService && null != playlist) {
                    boolean updated = false;
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete is a DELETE command when the cache service is unbound and deleteDownload
                // when it is bound.
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        if (null == audioCacheService) {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preference is read on every start. The service intents below still carry a fixed
        // player type of 3.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent. BIND_AUTO_CREATE creates the service if it is not running,
        // and the pending flag stops a second bind until the connection arrives.
        if (!playbackServiceBound && !playbackBindPending) {
            playbackBindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so each start/stop pair registers it exactly once. broadcastManager
        // is set in onCreate, which runs before this.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioServiceReceiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Registers the AudioServiceReceiver and its intent filters
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new SetRingtoneReceiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Registers the SetRingtoneReceiver and its intent filters
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new PlaylistManagerReceiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Registers the PlaylistManagerReceiver and its intent filters
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Covers the case where the service is already bound and onServiceConnected will not run
        // again.
        syncProgressUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Syncs the UI with an existing playback.
     */
    private void syncProgressUi() {
        // Acts only when the service holds this playlist. The title is taken from the service only
        // when trackTitleView is null, which happens after onStop or playTrack cleared it.
        if (null != audioService && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // Position -1 shows "0:00". While playing, progressRunnable is started one tick
                // later, and it keeps posting itself after that.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && null != timeCurrentView) {
                    timeCurrentView.postDelayed(progressRunnable, TICK_INTERVAL_MILLISECS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // The pending item is saved only when a lookup is running. Its presence is what onCreate
        // uses to detect an interrupted lookup.
        if (null != pendingAudioItem) {
            b.putParcelable(PARAM_GETTING_TRACK_INFO, pendingAudioItem);
        }
        b.putString(PARAM_LAST_BAD_HTML, lastBadHtml);
        b.putBoolean(PARAM_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, not the field, so a scroll the user
        // made just before rotation is kept.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt(PARAM_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        b.putString(PARAM_TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(PARAM_TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(PARAM_TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(PARAM_TRACK_INFO_YEAR, trackInfoYear);
        b.putString(PARAM_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(PARAM_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        b.putBoolean(PARAM_PROGRESS, progressWhenReady);
        b.putBoolean(PARAM_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(PARAM_PLAYLIST_EXPANDABLE, playlistExpandable);
        b.putString(PARAM_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal static set
     * up: create views, bind data to lists, and so on. This method is passed a Bundle object containing the
     * activity's previous state, if that state was captured. Always followed by onStart().
     *
     * @param icicle If the activity is being re-initialized after previously being shut down then this
     *               Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *               Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // broadcastManager is set first, because onStart registers receivers with it right after
        // this method.
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83198_activity_title);

        // Swaps the radio control bar into the music_controls stub. If inflation yields no view,
        // the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (null == view) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and all send clicks to onClick.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (artColor == -1) {
            artColor = AppLabels.getLabelId(this);
        }
        boolean gettingTrackInfo = false;

        // Restores the dialog text, flags and status line. A restored pendingAudioItem marks a
        // lookup as in progress, and a saved status text is shown again at once.
        if (null != icicle) {
            showingTrackInfo = icicle.getBoolean(PARAM_SHOWING_TRACK_INFO);
            lastBadHtml = icicle.getString(PARAM_LAST_BAD_HTML);
            pendingAudioItem = (AudioItem) icicle.getParcelable(PARAM_GETTING_TRACK_INFO);
            gettingTrackInfo = null != pendingAudioItem;
            trackInfoTitle = icicle.getString(PARAM_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(PARAM_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(PARAM_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(PARAM_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(PARAM_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(PARAM_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(PARAM_TRACK_INFO_SCROLL_Y, 0);

            statusText = icicle.getString(PARAM_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = icicle.getBoolean(PARAM_PROGRESS);
            needRefreshAction = icicle.getBoolean(PARAM_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(PARAM_PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (null != intent) {
            // The auto-play track is taken from the intent only on a fresh create. A launch from a
            // notification also turns off the start-of-list auto-play.
            autoPlayTrack = null == icicle ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = null == icicle && !fromNotification;
        // When the manager service is idle, the playlist source is decided now. If the manager is
        // busy, the result arrives later through PlaylistManagerReceiver.
        if (!Radio83198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83198_track_types,
                    R.array.Radio83198_track_files);
            if (!playlistExpandable) {
                // Non-expandable data becomes a playlist right here, from the file, title,
                // description and type arrays, with the stored shuffle mode and repeat off. The
                // adapter is then attached straight away.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio83198/radio_playlist_18";
                PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio83198_track_files, R.array.Radio83198_track_titles,
                        R.array.Radio83198_track_descriptions, R.array.Radio83198_track_types);
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                setupAdapter();
            } else {
                needRefreshAction = true;
                // Manager-backed data is loaded from JSON. It passes 0 instead of one day as the
                // age limit when the info dialog was open or a lookup was pending.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            }
        } else {
            // While the manager is busy, only a fresh create recomputes the flags, since saved
            // state already carries them. The spinner resumes if an expansion is running.
            if (null == icicle) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83198_track_types,
                        R.array.Radio83198_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio83198_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Makes the volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to load the saved JSON with the given age limit. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.action.LOAD", null,
                this, Radio83198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83198_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback cannot post dialog work to a destroyed
        // activity.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing the dialog clear the flag, so a later rotation does
                        // not reopen it.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the managed
                        // dialog, so the next showDialog builds a fresh one.
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        // The activity has become visible (it is now "resumed").
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, and the control bar keeps its background. The text
        // color is applied either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * When textColor is -1, the accent becomes the toolbar theme's primary color if the theme
     * attribute resolves. Otherwise it keeps its previous value. The accent then tints play,
     * pause, stop, the title and the time text.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(themeColor);
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        // tintedColor starts as the accent and is replaced by the theme's secondary color for that
        // accent when a toolbar theme exists.
        tintedColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            tintedColor = ThemeUtils.getSecondaryColor(themeColor, accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        // Marks that a configuration-change retain is under way. onPause clears the mark
        // afterwards.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        // The activity has become inactive (but is still visible).
        super.onPause();

        // The scroll position and playlist state are saved on every pause, so
        // restoreScrollPosition has a value even if the process is killed later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the manager-backed playlist unless the manager is already saving or expanding. A
        // saving or expanding operation already in progress is not overlapped with another save.
        if (playlistExpandable) {
            if (!Radio83198_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both playback flags, so the next onStart binds again. The cache service
        // is unbound in the same way.
        if (playbackServiceBound) {
            unbindService(playbackConnection);
            playbackServiceBound = false;
            playbackBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered and its field is set to null, which is what onStart checks
        // before registering again.
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next sync look them up again and re-show the title.
        // The spinner is collapsed because the refresh item may not exist on return.
        trackTitleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Radio83198.this.getString(R.string.Radio83198_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Helpers">

    private void setTrackTitle(String title) {
        // statusText keeps the last shown title. It is saved in the bundle and checked by the
        // Stopped and now-playing handlers.
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Makes index current, then plays it through the service. The item must resolve through the
     * adapter and the service must be set, or nothing is started.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (null != adapter) {
            audioItem = adapter.getItem(index);
        }
        if (null != audioItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes the sync below write the new track's now-playing text.
            trackTitleView = null;
            // If the service is not bound, it is also bound with the same play intent, and
            // onServiceConnected later syncs the UI. If it is bound, the UI is synced now.
            if (!playbackServiceBound) {
                playbackBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncProgressUi();
            }
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached. If it is absent the call does nothing.
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView
                    .setText(text);
        }
    }

    /**
     * Gives a display name for the message toasts. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Example: "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Starts an expansion in the manager service. A playlist built with path, modes and owner but
     * no tracks is stored as the manager's current playlist first, and the track resource ids
     * travel in the intent. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON
     * file, and PLAYLIST_EXPANDED reports it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83198_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio83198/radio_playlist_18";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio83198_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83198_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83198_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83198_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83198_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83198_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void setupAdapter() {
        // Nothing is done before the list view exists.
        if (null == recyclerView) {
            return;
        }
        // The adapter is created on the first call. Later calls repoint the existing one, so the
        // list is not rebuilt from scratch.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio83198));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // The same auto-play rule as onServiceConnected. Whichever runs first with both a playlist
        // and a service consumes the request. The explicit-track branch falls through to clear
        // autoPlayOnStart too, while the final else returns without touching it.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean playbackChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playbackChanged)) {
                        playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playbackChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playbackChanged)) {
                        playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-private one used for the scroll
     * position, that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences4() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins. valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode constant. Without a stored name it falls back to the playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        String storedMode = getPreferences4().getString("PLAYLIST_MODE", null);
        if (null != storedMode) {
            shuffleMode = ShuffleMode.valueOf(storedMode);
        }
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // Defaults to the top of the list when no index was saved.
            final int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (null != layoutManager) {
            // NO_POSITION (no row fully visible, e.g. an empty list) is stored as 0, so the value
            // restoreScrollPosition scrolls to is never -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (null != playlist) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one. It does not mean audio is
     * playing, and the receivers and controls use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The request is recorded before the confirm dialog opens. OK opens the system write-settings
     * screen for this package, and its result resumes the flow in onActivityResult. Cancel or
     * dismissal clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent shareIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                shareIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(shareIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // The result code is not used. Write access is checked again, and if granted the
                // pending request moves on to the storage-permission step.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingRingtoneTrack);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The ringtone type doubles as the permission request code. onRequestPermissionsResult maps
     * codes 1 to 3 back to RingtoneManager types. With storage already granted the ringtone is set
     * at once and the request is cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingRingtoneTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83198.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value. The
        // cancel listener covers back-press or outside-tap dismissal.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone for the ringtone type. The first failure shows its toast, and a request that
        // passes all of them goes to SetRingtoneService.
        if (isStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device
        // without telephony.
        return null == telMan || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Refresh Spinner">
    private void showRefreshSpinner() {
        // Expands the refresh item's action view if the menu exists. Otherwise the request is kept
        // for onCreateOptionsMenu.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Helpers">

    private void savePlaylist() {
        // The playlist is passed through the manager's static current playlist, not the intent, so
        // it must be set before the service starts.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.action.SAVE", null,
                this, Radio83198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83198_playlist.json");
        Radio83198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service's position onto a freshly loaded playlist. If the service holds a
        // playlist that is neither equal to the old local one nor the same as the new one, it is
        // left alone. Otherwise the new playlist takes over its index and playback state.
        if (null != audioService && null != newPlaylist) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (null != audioServicePlaylist) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used if the item there is its current item. Otherwise
                    // the current item is searched for in the new playlist, first as an item and
                    // then by uri. Example: if the current item's uri sits at position 3 of the
                    // new list, index becomes 3.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (null != audioItem) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isTrackInfoChanged(String url) {
        // A null url counts as unchanged, so a null uri never starts a fetch.
        return null != url && !url.equals(lastBadHtml);
    }

    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist. In every other case
        // play shows, so exactly one of the two is visible.
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text. Album, artist and year go in parentheses when present, a remote uri
     * is appended, an untitled item falls back to its uri, and the result is wrapped in
     * listening_to. Example: title "T", album "A", year "1999" give "T (A, 1999)". With only an
     * artist "B" it gives "T (B)".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (null != item) {
            if (null != item.title && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = null != album && album.length() > 0;
                boolean haveArtist = null != artist && artist.length() > 0;
                boolean haveYear = null != year && year.length() > 0;
                label = item.title;
                if (haveAlbum || haveArtist || haveYear) {
                    label += " (";
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) {
                            label += ", ";
                            label += artist;
                        }
                        if (haveYear) {
                            label += ", ";
                            label += year;
                        }
                    } else if (haveArtist) {
                        label += artist;
                        if (haveYear) {
                            label += ", ";
                            label += year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        label = getString(R.string.listening_to, label);

        return label;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Listeners">

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index, and each one carries the index as its item id
        // and the action as its group. The track-info entry needs a non-null item, and the
        // ringtone entry also needs a phone.
        if (null != playlist && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneDevice()) {
                    menu.add(1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_LABEL);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Broadcast Receivers">
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this playlist, so a different
            // player's events never change this screen.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name. Each state sets the
                // buttons and time display, and the list is redrawn afterwards so row indicators
                // follow the state.
                switch (PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title and the pause button ahead of audio, stops any
                    // blinking, and resets the time to "0:00".
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (null != progressTicker && null != timeCurrentView) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (null != progressBar) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // Playing resyncs, which restarts progressRunnable, and stops the paused
                    // blink.
                    case Playing:
                        syncProgressUi();
                        updatePlayPauseButtons(true);

                        if (null != progressTicker && null != timeCurrentView) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (null != progressTicker) {
                            progressTicker.start();
                        }
                        break;

                    // Stopped looks up the seek bar, resets the progress, and clears the title
                    // unless it already shows the no_track string.
                    case Stopped:
                        if (null == progressBar) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != progressBar) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (null != progressTicker && null != timeCurrentView) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing, and is shown on the seek
                // bar if there is one.
                if (null != progressBar) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, a title
                // other than no_track is blanked instead. Example: statusText "Song" on a stopped
                // service makes the new text "".
                if (null == nowPlaying || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (null != audioService && audioService.getState() == PlaybackState.Stopped) {
                    if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A null message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (null != errorText) {
                    setTrackTitle(errorText);
                }
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the action to see if it was a success or error broadcast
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

    /**
     * Reconciles cache records with files on disk and with the current playback. doInBackground
     * reads everything through radio, so that field must refer to the activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83198 radio;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (null != radio.playlist && null != radio.audioCacheService) {
                // Both network checks are read once per run.
                boolean wifiAvailable = NetworkState.isAvailable();
                boolean onWifi = NetworkState.isDownloadAllowed();
                AudioItem audioItem;
                int size;
                if (null != radio.audioService) {
                    // currentTrack is true when the service holds this playlist. Then the
                    // service's current item is the one compared against, and otherwise
                    // AudioItem.empty() is used.
                    boolean currentTrack = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    if (currentTrack) {
                        audioItem = radio.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    size = radio.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (null != item) {
                            String hrefOrFilename = item.uri;
                            boolean currentItem = item.isSameAs(audioItem);
                            if (radio.audioCacheService.isInCache(hrefOrFilename)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(hrefOrFilename);
                                if (cacheItem.complete) {
                                    // An item marked complete stays complete only if wifiAvailable
                                    // is true and its cached file exists. Otherwise it is marked
                                    // incomplete.
                                    boolean cached = wifiAvailable && null != radio.audioCacheService &&
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        radio.audioCacheService.setComplete(hrefOrFilename, false);
                                        changed = true;
                                    }
                                } else {
                                    // Verify that if the item is marked complete, it is actually so
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean cached = wifiAvailable && null != radio.audioCacheService &&
                                                null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (cached) {
                                            radio.audioCacheService.setComplete(hrefOrFilename, true);
                                        } else {
                                            radio.audioCacheService.setStatus(hrefOrFilename, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                // When downloads are allowed, QUEUED entries for downloadable,
                                // non-live items are requested.
                                if (onWifi && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            radio.audioCacheService.requestDownload(item.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING status on anything other than the
                                    // service's current item is reset to STOPPED.
                                    if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                        if (!currentTrack || !currentItem) {
                                            radio.audioCacheService.setStatus(hrefOrFilename, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's status comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (currentTrack && currentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(hrefOrFilename, CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(hrefOrFilename, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(hrefOrFilename, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. No playing status is
                    // touched.
                    size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (null != item) {
                            String hrefOrFilename = item.uri;
                            if (radio.audioCacheService.isInCache(hrefOrFilename)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(hrefOrFilename);
                                if (cacheItem.complete) {
                                    boolean cached = wifiAvailable && null != radio.audioCacheService &&
                                            null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        radio.audioCacheService.setComplete(hrefOrFilename, false);
                                        changed = true;
                                    }
                                } else {
                                    // Verify that if the item is marked complete, it is actually so
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean cached = wifiAvailable && null != radio.audioCacheService &&
                                                null != cacheItem.fileName && cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (cached) {
                                            radio.audioCacheService.setComplete(hrefOrFilename, true);
                                        } else {
                                            radio.audioCacheService.setStatus(hrefOrFilename, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (null != radio.playlist) {
                // Playlist present, but no cache service
                if (null != radio.audioCacheService) {

                }
            }
            // The result is boxed as a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && changed && null != radio.recyclerView) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncPlayback is computed before the field is replaced, so it compares the service
            // with the old playlist. The loaded playlist gets repeat OFF and the stored shuffle
            // mode, is matched to the service's position, attached to the adapter, saved again,
            // and handed to the service.
            if ("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncPlayback = null != audioService && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83198_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (syncPlayback) {
                        // Hand the new playlist to the service when it has none or the same one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncProgressUi();
                    // After loading, a service paused on this playlist starts the time blinking,
                    // as in onServiceConnected.
                    if (null != audioService && isPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        // Blink the time while paused
                        if (null != progressTicker) {
                            progressTicker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, build a new one
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The saved list expanded correctly
                boolean syncPlayback = null != audioService && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83198_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (syncPlayback) {
                        // Hand the new playlist to the service when it has none or the same one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it stops the spinner.
                String statusVal = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (null != statusVal) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // </editor-fold>
}
