/*
 * An Android screen that lists one radio playlist, lets the user play, pause, stop and step
 * through it, and shows the title and elapsed time of the track being played. Playback is done by
 * AudioService. This screen binds to it in onStart and sends it start-service intents. It learns
 * of state, position and text changes through local broadcasts handled by AudioServiceReceiver.
 * The playlist is loaded, expanded from resource arrays and saved by Radio83223_PlaylistManager.
 * That service returns its result through the static getLoadedPlaylist plus a broadcast handled by
 * PlaylistManagerReceiver. A context menu on each row can set the track as ringtone, notification
 * or alarm sound after a permission flow, share it, show a track info dialog, or manage its
 * download in AudioCacheService. Auto-play of a launch track or of track 0 waits until both the
 * playlist and the bound service exist, and runs at most once.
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
import android.text.format.DateUtils;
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
 * Besides being the activity, it serves as the click listener for the transport buttons wired in
 * onCreate. It is also the item-click and context-menu listener of the PlaylistAdapter2 that
 * refreshPlaylistView installs, passing this same object three times.
 */
public class Radio83223 extends MivorioActivity implements
        View.OnClickListener,

        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    /**
     * Registered on the local broadcast manager in onStart and removed in onStop, so it only sees
     * broadcasts while the screen is started. Every branch runs only when isPlayingThisPlaylist
     * holds, so updates from the service while it plays a different playlist leave this screen's
     * title, buttons and list untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant exactly. Enum.valueOf
                    // throws on an unknown name and on null, and that exception would escape from
                    // onReceive.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A new track is starting. The title is taken from the service, the pause
                        // button is shown, any paused blinking stops, and both the seek bar and
                        // the time text go back to zero before the first POSITION_CHANGED arrives.
                        case Preparing:
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // On stop the title is blanked, except when it already shows the no_track
                        // placeholder, which is kept. statusText is compared rather than the view,
                        // because setTrackTitle updates statusText even when no view is found.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (null != statusText &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing calls updateNowPlayingUi, which also posts progressUpdater so
                        // the time keeps moving between position broadcasts.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and makes the time text blink through
                        // blinker until the next Preparing, Stopped or Playing state calls
                        // stopBlinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // After each state change the whole list is rebound so each row can redraw its
                    // playing or paused indicator. recyclerView is set in onCreate, before onStart
                    // registers this receiver, so it is not null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                    // Both branches read the same SEEK_POSITION extra, with default 0. The only
                    // difference is whether the seek bar is moved, and that depends on seekBar
                    // being cached; onStop clears the cached seekBar.
                    int position;
                    if (null != seekBar) {
                        position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no_track placeholder. A real text is
                    // replaced by an empty string while the service is stopped and the title is
                    // not already the placeholder, which matches what the Stopped branch does.
                    if (null == nowPlaying || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (null != audioService &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here
                } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                    // A service error is shown in place of the track title. A broadcast without a
                    // message leaves the current title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the LOAD and EXPAND requests that loadPlaylist and expandPlaylist
     * send. The broadcast does not carry the playlist. The receiver reads it from the static
     * Radio83223_PlaylistManager.getLoadedPlaylist, so it depends on the manager having stored it
     * there first.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no playlist or has one that
                // isSameAs the current field. False when the service is null or is playing some
                // other playlist. Example: a bound service with a null playlist gives true, so the
                // freshly loaded playlist is handed to it below.
                boolean playlistIsPlaying = !(null == audioService ||
                        (null != audioService.getPlaylist() &&
                                !audioService.getPlaylist().isSameAs(playlist)));

                // Preserve playback settings
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                // Repeat mode is always reset to OFF on load, while shuffle comes from
                // getPlaybackOrder. The saved PLAYLIST_MODE preference therefore wins over
                // whatever the file or the previous playlist held.
                Playlist.ShuffleMode currentShuffleMode = getPlaybackOrder();

                // Create/replace playlist
                Playlist loaded = Radio83223_PlaylistManager.getLoadedPlaylist();
                // If the manager stored nothing, the current playlist, list and saved file stay as
                // they were.
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Syncing comes before refreshPlaylistView so the adapter draws the right
                    // current row. It also comes before savePlaylist, so the file is written with
                    // the index of the track the service is actually playing.
                    syncPlayingPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // When the service already follows this playlist, it receives the new object.
                    // From then on the screen and the service mutate the same instance.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A load that lands while this playlist is paused restarts the blinking time
                    // text, because the UI was just rebuilt from a new object.
                    if (null != audioService &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be read, so the playlist is rebuilt from the resource
                // arrays. That request answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, with two differences. There is no savePlaylist
                // call here, because the expand request asks the manager to save after expanding.
                // updateNowPlayingUi is not called. The refresh indicator is stopped even when no
                // playlist came back.
                boolean playlistIsPlaying = !(null == audioService ||
                        (null != audioService.getPlaylist() &&
                                !audioService.getPlaylist().isSameAs(playlist)));

                // Preserve playback settings
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaybackOrder();

                // Create/replace playlist
                Playlist loaded = Radio83223_PlaylistManager.getLoadedPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlayingPlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshing();
            } else if ("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the refresh indicator started by
                // expandPlaylist. Other statuses are ignored. A status string that is not a
                // PlaylistStatus name makes valueOf throw.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Chooses the shuffle mode in this order: the PLAYLIST_MODE preference written by
     * setPlaybackOrder, then the current playlist's mode, then the service's mode, then
     * SEQUENTIAL. Example: with no saved preference, no playlist and a bound service in SHUFFLE,
     * the result is SHUFFLE. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences settings = getSettingsPrefs();
        String savedOrder = (null != settings ? settings.getString("PLAYLIST_MODE", null) : null);
        Playlist.ShuffleMode order = (null != savedOrder ? Playlist.ShuffleMode.valueOf(savedOrder) : null);
        if (null == order) {
            if (null != playlist) {
                order = playlist.shuffleMode;
            } else if (null != audioService) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Holds only when both the service and the playlist exist and the playlist isSameAs the one
     * the service holds. Nearly every UI update in this class is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService &&
                null != playlist &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean initialized = true;
    /**
     * One checker is shared by all instances and is used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * carried through instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a startRefreshing call made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean startupAutoPlay;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by whichever of refreshPlaylistView and onServiceConnected sees both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * The sound type and row index being set, kept across the rationale dialog, the system
     * permission prompt and the write-settings screen. -1 means that nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * Together they keep onStart and playTrackAt from binding a second time.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheListener playbackLoader;

    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    /**
     * Mirror of the title text. It is saved in instance state, restored in onCreate, and compared
     * with the no_track placeholder by the receivers.
     */
    private String statusText;
    private PlayerType playMode = PlayerType.STREAM;

    private int toolbarColor;
    private int textColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;

    /**
     * Feature switches for the row context menu. Each is checked both when the menu is built and
     * again when an item is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Toggled on each blinker tick so the time text alternates between visible and invisible while
     * paused.
     */
    private boolean timeHidden = false;

    private CacheSyncTask cacheSyncTask;

    /**
     * Resolved once in onCreate through AppLabels. It picks the app label used as share text when
     * no track text is available.
     */
    int themeId = -1;

    /**
     * The trackInfo fields are the state of the track info dialog. showTrackInfo or the
     * TrackInfoListener fill them, onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastBad. It is restored from instance
     * state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url gives false, so a
     * live stream without a uri skips the network lookup and shows empty metadata.
     */
    private boolean isDifferentFromLastBad(String pageUrl) {
        if (pageUrl != null) {
            if (!pageUrl.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        trackInfoItem = null;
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
        trackInfoScrollY = 0;
    }

    /**
     * Runs on the lookup's thread. It clears the lookup state at once, then posts to the main
     * thread the work of closing progress dialog 3, filling the trackInfo fields and opening info
     * dialog 2. If handler were null, nothing would be shown.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty metadata object is compared by reference. Any other metadata
                    // instance, even one with no content, takes the detailed branch.
                    if (streamInfo != null &&
                            streamInfo != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The song title goes under the station title, after a blank line.
                        // Example: item title Jazz with song title Blue gives Jazz, two line
                        // separators, then Blue.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    separator + separator +
                                    streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status picks the online string and zero the offline one.
                        String serverStatus = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // Five lines are joined with the platform line separator: the server
                        // status, the current and unique listeners, the peak, the maximum, and the
                        // bitrate, each formatted through a string resource.
                        trackInfoShoutcast = serverStatus +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so these are emptied.
                    // onPrepareDialog then hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info dialog starts at the top rather than at a scroll position saved
                    // for an earlier track.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Needs a bound cache service and a non-empty name. Existence is checked on disk at the path
     * the service maps the name to, so a row can be marked complete while its file has been
     * deleted.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Points the given playlist at the track the service is currently playing
    private void syncPlayingPlaylist(Playlist loaded) {
        // Does nothing unless both the service and the loaded playlist exist.
        if (null != audioService && null != loaded) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.ensureInitialized();
                // If the service's playlist matches the current field by isEqualTo, no index
                // search is done. Otherwise a playing playlist that is not isSameAs the loaded one
                // ends the method early, and the setPlaylist call below is skipped too.
                if (!playing.isEqualTo((Object) playlist)) {
                    if (!playing.isSameAs(loaded)) {
                        return;
                    }

                    // The playing index is kept when it points at the item the service reports as
                    // current. Otherwise the loaded copy is searched, first by item and then by
                    // uri, because the two copies may be ordered differently.
                    int playingIndex = playing.getCurrentIndex();
                    if (playingIndex == -1 ||
                            !AudioItem.areSame(playing.getItem(playingIndex),
                                    audioService.getCurrentItem())) {
                        // The loaded playlist may have a different order than
                        // the playing playlist so we need to use the current
                        // track to update the currently-playing index.
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (null != currentAudioItem) {
                            playingIndex = loaded.indexOf(currentAudioItem);
                            // Fallback:
                            if (-1 == playingIndex) {
                                playingIndex = loaded.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // If no match was found, for example -1, the loaded playlist keeps its own
                    // current index.
                    if (loaded.isValidIndex(playingIndex)) {
                        loaded.setCurrentIndex(playingIndex);
                    }
                }
                // The playback state is copied so the adapter and saveListPosition see the
                // service's real state.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps the sound types used by setAsSound: 1 gives the ringtone label, 2 the notification
     * sound label and 4 the alarm sound label. Any other value throws IllegalArgumentException, so
     * callers must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(type));
        }
    }

    /**
     * The type here is the context-menu group, 1, 2 or 3, and it is also used as the permission
     * request code. When storage permission is missing, the system answer comes to
     * onRequestPermissionsResult, which maps 3 to sound type 4. When permission is already held,
     * the same mapping is applied directly.
     */
    private void setAsWithPermission(int type,
                                     final int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final int request = type;
            // If the user has already refused once, a rationale dialog is shown first. Its OK
            // button issues the request, and cancelling or dismissing it clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is clicked, not from the captured type.
                                        ActivityCompat.requestPermissions(Radio83223.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission already granted
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;

                case 2:
                    setAsSound(index, 2);
                    break;

                case 3:
                    setAsSound(index, 4);
                    break;

                default:
                    break;
            }
            // The pending values are cleared after the immediate call so a later onActivityResult
            // cannot repeat it.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Before Android 6.0 this permission is granted at install, so it is treated as always held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * Stores the pending type and row, then offers to open the system write-settings screen for
     * this package with request code 50. onActivityResult resumes from that request code. Refusing
     * or cancelling clears the pending values.
     */
    private void requestWriteSettingsFor(int type, final int item) {
        pendingPermissionRequest = type;
        pendingPermissionItem = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI tells the settings screen which app's permission
                                // to show.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));

                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Both buttons are given okayAction. That listener tells them apart through its which argument
     * and clears the pending state for BUTTON_NEGATIVE. Back or an outside touch goes to
     * cancelAction instead.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener okayAction,
                                      DialogInterface.OnCancelListener cancelAction) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okayAction)
                .setNegativeButton(android.R.string.cancel, okayAction)
                .setOnCancelListener(cancelAction)
                .create().show();
    }

    /**
     * Codes 1, 2 and 3 come from setAsWithPermission and map to sound types 1, 2 and 4. Example:
     * granting code 3 calls setAsSound with the pending row and type 4, an alarm sound. An empty
     * result array means the request was interrupted and nothing is set. The pending fields are
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsFor. If writing settings is now allowed, the
        // flow continues into the storage permission step with the saved type and row. If not, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionItem != -1) {
                    setAsWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, such as a row tapped during removal, are ignored. Otherwise the row is
     * played and a play event is logged for analytics.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Send analytics "play media" event
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83223");
    }

    /**
     * Checks run in this order, each with its own toast on failure: storage mounted, playlist
     * present, valid index, not a live stream, and, for type 1 only, a phone radio. Example: an
     * out-of-range index leaves item null and shows error_could_not_get_selected_item. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (null != playlist) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneRadio()) {
                        if (type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio. A missing TelephonyManager is treated as having
     * one, so ringtone entries stay available.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks if external storage is available for read and write
    private static boolean isExternalStorageMounted() {
        // Mounted is the only state accepted. Read-only media fail this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The playlist cursor moves first, but the item is looked up through the adapter, so a screen
     * without an adapter sends nothing to the service. With no bound service only the cursor
     * moves. Otherwise the service receives this playlist, auto-play is turned off, and a play
     * intent for the index is started.
     */
    private void playTrackAt(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = (null != adapter ? adapter.getItem(index) : null);
        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes the next updateNowPlayingUi refill the title,
                // because that method only sets the title when trackTitleView is null.
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind.
                // onServiceConnected then refreshes the UI instead of the else branch.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards, then scrolls back to the
     * saved row. Returns early while recyclerView is not set.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    R.layout.audio_list_row_radio83223));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service. Whichever of the two arrives second
        // triggers it, here or in onServiceConnected.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. Example: paused on this same playlist,
                // nothing starts and the user's pause is respected.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not the track started, so the launch track is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!startupAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            // Cleared only once both the playlist and the service are present. Before that,
            // onServiceConnected can still do the startup play.
            startupAutoPlay = false;
        }
    }

    /**
     * Runs only while the service plays this playlist. The title is filled only when no title view
     * is cached. A position of -1 shows 0:00. While playing, progressUpdater is posted one second
     * out and keeps the time moving.
     */
    private void updateNowPlayingUi() {
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (null != currentTimeView) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                String formattedPos = "0:00";
                setCurrentTimeText(formattedPos);
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The pause button shows only when playing and the service is on this playlist; otherwise the
     * play button shows. Both views are looked up on first use, so this works before onCreate has
     * cached them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (null == playButton) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (null != playButton) {
                playButton.setVisibility(View.GONE);
            }

            if (null == pauseButton) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (null != pauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (null == playButton) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (null != playButton) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (null == pauseButton) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (null != pauseButton) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so instance state and the
     * receivers' placeholder checks still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String formattedPos) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(formattedPos);
        }
    }

    /**
     * seekBar is looked up again here because onStop sets it to null.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (null != blinker) {
            blinker.start();
        }
    }

    /**
     * Needs the time view as well as the timer. The view is forced visible so a tick that hid it
     * does not leave the time hidden after blinking stops.
     */
    private void stopBlinking() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread. Lookup callbacks post dialog changes through
     * it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * On connect the service is cached and the UI refreshed. The playlists are then reconciled. A
     * service with no or an empty playlist is given this one. A service already on the same
     * playlist lends its instance, so the adapter and the service share one object. A service on
     * another playlist is left alone. Finally the one-time auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. If its serviceRef yields null, the null checks
            // below skip the rest.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            if (null != audioService &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (null != playlist && null != audioService) {
                Playlist playing = audioService.getPlaylist();
                if (null == playing || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(playing)) {
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the intent takes precedence over the startup
                // auto-play of track 0. As in refreshPlaylistView, either starts only when the
                // service is stopped, or paused on another playlist. Both flags are cleared so the
                // play starts only once.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The same rule as in refreshPlaylistView. Example: a stopped service gives true;
                // a service paused on this playlist gives false.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else if (startupAutoPlay) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    startupAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared audio_cache.dat. Then the per-screen
     * Radio83223_cache.dat file is merged into it and deleted. Switching comes first so the merge
     * lands in the shared file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83223" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackLoader = null;
        }
    };

    // Makes the current time text blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible and records the new
            // state in timeHidden.
            if (null != currentTimeView) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and the time text, then reposts itself one
     * second later only while the service reports playing. The loop therefore ends by itself on
     * pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. The title comes first, followed in parentheses by
     * whichever of artist, album and year are non-empty, joined by a comma and a space. A remote
     * item also gets its uri. Example: title A, artist B, no album, year 1999 gives A (B, 1999).
     * With no title only the uri is used. The text is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                final boolean hasArtist = (null != artist && artist.length() > 0);
                final boolean hasAlbum = (null != album && album.length() > 0);
                final boolean hasYear = (null != year && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                if (null != audioItem.uri && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Always returns radio_event.
     */
    private static String buildEventName() {
        return ("Radio".toLowerCase()) + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            // Play hands the current playlist to the service and starts it at the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                            (null != playlist ? playlist.getCurrentIndex() : 0));

                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio", "Play", "Radio83223");
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    final Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    final Intent intent;
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(service);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(service);
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the effective order that
                // getPlaybackOrder returns, not from the playlist field alone.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The mode is written to this playlist and to the service's playlist, which may be a different
     * object. It is also stored as PLAYLIST_MODE, which getPlaybackOrder reads first. commit
     * writes synchronously. A null or empty message, as from the options menu, shows no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist playing = (null != audioService ? audioService.getPlaylist() : null);
        if (null != playing) {
            playing.shuffleMode = mode;
        }
        SharedPreferences settings = getSettingsPrefs();
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, to the playlist and to the REPEAT_MODE preference. As with
     * shuffle, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSettingsPrefs();
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single toast is reused, so quick repeated toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Share is promoted to the action bar or removed, depending on shareInActionBar. The refresh
     * item is kept only when needRefreshAction is true. Its reference lets startRefreshing expand
     * the item's action view, and a refresh started before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = true;
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Before the menu exists there is no item to expand, so the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a finished refresh is not replayed later.
     */
    private void stopRefreshing() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false and so are also passed to super. The repeat items
        // count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                handled = true;
                // The scroll position is saved before expanding, because the playlist replaced on
                // PLAYLIST_EXPANDED makes refreshPlaylistView scroll back to the saved row.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                String eventAction = "Refresh";

                Analytics.logEvent("Radio", eventAction, "Radio83223");
            }
            break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                handled = true;
                if (null != audioService) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                handled = true;
                String listeningTo = "";
                // With a loaded track, the service's now-playing text is used unless it is empty
                // or the no_track placeholder, and a remote item's uri is appended.
                if (null != audioService && audioService.hasTrack()) {
                    String displayText = audioService.getNowPlayingText();
                    if (null != displayText && displayText.length() > 0 &&
                            !displayText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, displayText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (currentItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.uri;
                        }
                    }
                } else {
                    // Without a loaded track, the text comes from the playlist's current item, if
                    // it has one. The app label is the last fallback.
                    if (null != playlist && playlist.getCurrentIndex() != -1) {
                        listeningTo = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppLabels.getLabel(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's item id is the row position and its group id selects the action, which is how
     * onContextItemSelected reads both back. An invalid position or a missing playlist gives an
     * empty menu. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null == playlist ||
                !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem track = playlist.getItem(position);
        if (null != track) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id, and -1 is left to super.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // The three sound groups go through the write-settings check first, then through
            // setAsWithPermission with the group id as its type. Each is checked against its
            // switch again here.
            case 1: // context menu: ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, position);
                    } else {
                        requestWriteSettingsFor(1, position);
                    }
                }
                break;

            case 2: // context menu: notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, position);
                    } else {
                        requestWriteSettingsFor(2, position);
                    }
                }
                break;

            case 3: // context menu: alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, position);
                    } else {
                        requestWriteSettingsFor(3, position);
                    }
                }
                break;

            case 4: // context menu: share
                if (shareEnabled) {
                    // The share text is built from the chosen row, not from the track being
                    // played. The app label is used when the text is empty.
                    AudioItem item2 = null;
                    if (null != playlist) {
                        item2 = playlist.getItem(position);
                        if (null != item2) {
                            intent = null;
                            String listeningTo = buildListeningText(item2);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, themeId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                            intent = shareIntent;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the row for the lookup, then opens progress dialog 3. onPrepareDialog then
            // starts the actual lookup.
            case 6: // context menu: track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, like a plain tap.
            case 14:
            case 15:
                playTrackAt(position);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83223");
                break;

            // Pauses only when the row is the current track of the playlist the service is
            // playing; otherwise nothing happens.
            case 16:
                if (null != audioService &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent blockIntent;
                    blockIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(blockIntent);
                }
            break;

            // Stops playback under the same rule: the row must be the current track of the playing
            // playlist.
            case 17:
                if (null != audioService &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent blockIntent;
                    blockIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(blockIntent);
                }
            break;

            case 18:
                // For the current track the player is released before setProgress is called with
                // 0. For any other track only setProgress is called, and that requires a bound
                // cache service.
                if (null != audioService && playlist != null) {
                    // needsUpdate is set only when a position was actually reset, so the list is
                    // redrawn only then.
                    boolean needsUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            break;

            // Download and then play. Rows that are not downloadable, and live streams, are
            // ignored. A play intent for the row carries the playlist id, the manager's action
            // prefix, the title, and a PendingIntent that reloads the saved playlist file. It is
            // wrapped as a PendingIntent and handed to the cache service, either directly or
            // through a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next. The
                        // load and play intents, and those from earlier downloads, are therefore
                        // kept apart instead of being matched to one another by the system.
                        final int requestCode = RequestCodes.next();

                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent;
                        playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (null != thisPlaylist) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83223_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio83223_PlaylistManager.createLoadIntent(this, "Radio83223" + "_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);

                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingPlayIntent);
                            } else {
                                final Intent cacheIntent;
                                cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(cacheIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();

                            Analytics.logEvent("Radio", "Play", "Radio83223");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download only. Non-downloadable rows and live streams are again ignored. Without a
            // bound cache service the request goes through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent cacheIntent;
                        if (null == cacheService) {
                            cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Deletes the row's cached download. Unlike 11 and 12, there is no downloadable or
            // live-stream check. An unbound service is reached through a DELETE intent.
            case 19: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (null == cacheService) {
                        final Intent cacheIntent;
                        cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    } else {
                        cacheService.deleteDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Cancelling a download needs a bound cache service; without one the choice does
            // nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its checks skipped the action.
        return true;
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the static
     * setLoadedPlaylist, set before the service is started.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.action.SAVE",
                null, this, Radio83223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83223" + "_playlist.json");
        Radio83223_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row is saved on every pause, so restoreListPosition can return to it after a
        // reload or recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists. The manager's stored status decides what happens. EXPANDED
     * expands again from resources. SAVED reloads the file, accepting it if it is at most one day
     * old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83223_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being kept across a configuration change; onPause sets it back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * A default color of -1 leaves the controls' background unchanged. The text color is always
     * applied, and -1 there means it is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // When the theme gives no toolbar theme, a -1 request keeps the previous textColor.
        if (textColor == -1) {
            // Take the text color from the toolbar theme
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        this.highlightColor = this.textColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.highlightColor = ThemeUtils.getThemeResId(
                    ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }


        // The play, pause and stop icons are tinted with the text color, and the same color is
        // used for the title and time text.
        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (null != imageView) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Keeps the track info dialog state, the refresh flags and the title across recreation. The
     * scroll position is read from the view only while the info dialog is showing; otherwise the
     * last stored value is written. The keys must match those read in onCreate, including
     * LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != trackInfoItem) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker with the material
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dialog 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll. OK or cancel clears showingTrackInfo.
     * Dialog 3 is the indeterminate progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the running lookup and removes the
                        // dialog, so a late result does not build a new one. If no task is
                        // running, nothing is done here.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of the artist, album, year, stream and description sections shows its
        // heading, divider and text only when its field is non-empty; otherwise all three are
        // hidden. A missing title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known. An earlier scroll would be clamped to the not-yet-measured
                            // content.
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
        } else if (id == 3) {
            // For dialog 3, the lookup is chosen by item kind. A live stream uses StreamInfoTask,
            // unless its uri equals lastBadHtml, in which case empty metadata is shown at once. An
            // asset uses AssetInfoTask and any other item uses RemoteInfoTask. The task is kept in
            // trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = trackInfoItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener2 streamListener = new Radio83223MetadataListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // When the lookup returns nothing, the item's own title,
                                    // artist, album and year are shown instead.
                                    trackInfoTitle = null != info ? info.title : item.title;
                                    trackInfoArtist = null != info ? info.artist : item.artist;
                                    trackInfoAlbum = null != info ? info.album : item.album;
                                    trackInfoYear = null != info ? info.year : item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (null != playlist ? playlist.folder : null);
                        // The asset path is the playlist folder joined to the item uri with a
                        // slash. Example: folder music with uri a.mp3 gives music/a.mp3. A null or
                        // empty folder gives plain a.mp3.
                        String path = (folder != null && !"".equals(folder) ?
                                folder + "/" + fileName :
                                fileName);
                        // openFd throws IOException for an asset it cannot open. The catch clears
                        // the lookup state and closes the progress dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask fileTask = new RemoteInfoTask(infoListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is just closed.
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

    /**
     * Asks the manager to read the saved JSON file. The maximum age is passed along, so a file
     * older than maxAgeMillis can be refused. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.action.LOAD",
                null, this, Radio83223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83223" + "_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist from the expander settings, with the saved shuffle order and repeat OFF,
     * and publishes it through setLoadedPlaylist. The manager is then asked to fill it from the
     * four resource arrays and save it to the JSON file. The refresh indicator started here is
     * stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83223_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83223" +
                "/" +
                "radio_playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist expanded = expander.build();
        Radio83223_PlaylistManager.setLoadedPlaylist(expanded);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83223_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83223_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83223_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83223_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83223" + "_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The steps run in this order. The controls are inflated and the buttons wired. The list is
     * set up. Saved state is restored. Auto-play is decided. Finally a playlist source is picked.
     * While the manager is still working no new request is sent. An expandable playlist is loaded
     * from file. Otherwise the playlist is built straight from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83223_activity_title);

        // The controls layout is swapped into the stub before the button lookups below, which find
        // their views inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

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

        if (themeId == -1) {
            themeId = AppLabels.getLabelId(this);
        }

        // The local copy is also true when a lookup was in progress at save time, even if no
        // dialog was showing.
        boolean showingTrackInfo = false;

        if (null != savedInstanceState) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != trackInfoItem) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                // The saved title is put back on screen before any broadcast arrives.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch track is honoured only on a fresh creation, never after recreation. A
            // launch from a notification, or any recreation, disables the startup play of track 0.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startupAutoPlay = (savedInstanceState == null && !fromNotification);

        if (Radio83223_PlaylistManager.isLoading(this)) {
            if (null == savedInstanceState) {
                // Only a fresh creation computes the expandable flags; a restored instance keeps
                // the saved values.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio83223_track_types,
                                R.array.Radio83223_track_files);
            }
            // If the manager is expanding, the refresh indicator is shown; the menu replays it
            // once it exists.
            if (Radio83223_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio83223_track_types,
                            R.array.Radio83223_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day only when neither the restored field nor the local flag
                // is set. If either is true the limit is 0, so a track info screen being restored
                // does not get a stale file.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS :
                        0);
            } else {
                // Non-expandable playlist:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83223" +
                        "/" +
                        "radio_playlist_40";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Radio83223_track_files,
                        R.array.Radio83223_track_titles,
                        R.array.Radio83223_track_descriptions,
                        R.array.Radio83223_track_types);
                // Built directly, this playlist uses the saved shuffle order and repeat OFF, and
                // it is never saved.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaybackOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);


        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback does not post dialog work for a destroyed
        // screen.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A fixed preferences file is used rather than getPreferences, which is scoped to the
     * activity. PLAYLIST_MODE and REPEAT_MODE are therefore shared with any code that opens this
     * same file name.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, with -1 mapped to 0. When a playlist exists, its playback
     * state name and current index are saved too. Nothing is written before layoutManager is set
     * in onCreate.
     */
    private void saveListPosition() {
        int index = 0;
        if (null != layoutManager) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }


            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex",
                            index);
                    if (null != playlist) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            int index = preferences.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is stored in playMode on each start.
        playMode = PodcastPreferences.getPlayerType(this);

        // The START bind is made only when no bind is done or pending. The connection then
        // reconciles the playlist and runs the auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when it is absent, so repeated starts do
        // not register it twice; onStop unregisters it and sets it back to null.
        if (null == audioReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from a service that is still bound. On a first start, onServiceConnected does
        // this instead.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();


        // Saves an expandable playlist unless the manager is already saving it.
        if (playlistExpandable && !Radio83223_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again on the next update.
        trackTitleView = null;
        seekBar = null;

        // Any refresh indicator is collapsed when the screen stops.
        stopRefreshing();
    }

    /**
     * Reconciles each playlist row's cache entry with the disk and with the player in the
     * background, and redraws the list only if an entry changed. It needs a playlist and a bound
     * cache service; without both it reports no change. The loop checks isCancelled on every row
     * so cancel stops it promptly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio83223 radio;

        @Override
        protected Boolean doInBackground(Void[] objects) {
            boolean updated = false;

            if (null != radio.playlist &&
                    null != radio.cacheService) {
                // Two separate network checks are used. canDownload governs whether cached files
                // are accepted as complete. canAutomaticallyDownload governs whether queued rows
                // are requested.
                final boolean canDownload = NetworkState.isDownloadAllowed();
                final boolean canAutomaticallyDownload = NetworkState.isConnected();
                if (null != radio.audioService) {
                    final boolean isSamePlaylist;
                    isSamePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    // When the service plays another playlist, the empty item is used as the
                    // playing item, so no row counts as playing.
                    AudioItem playing = (isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    final int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (null != item) {
                            final String itemUri = item.uri;
                            final boolean isPlaying = item.isSameAs(playing);
                            if (radio.cacheService.isInCache(itemUri)) {
                                final CacheItem ci = radio.cacheService.getCacheItem(itemUri);
                                // A row marked complete loses that mark when its file is gone or
                                // downloads are not allowed right now.
                                if (ci.complete) {
                                    if (!(canDownload && radio.isCachedFileAvailable(ci.fileName))) {
                                        // We were manually caching but the file is no longer there
                                        radio.cacheService.setComplete(itemUri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canDownload && radio.isCachedFileAvailable(ci.fileName)) {
                                        // The file is complete!
                                        radio.cacheService.setComplete(itemUri, true);
                                    } else {
                                        // The file is no longer cached
                                        radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheState state = ci.state;
                                // Queued rows are requested only when the network check allows it,
                                // and only for downloadable rows that are not live streams.
                                if (canAutomaticallyDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isPlaying) {
                                        // We no longer appear to be playing this audio item
                                        radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // status as it was.
                            if (isSamePlaylist && isPlaying) {
                                // We *should* be playing this audio item
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; the playing statuses are
                    // left as they are.
                    final int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = radio.playlist.getItem(i);
                        if (null != item) {
                            final String itemUri = item.uri;
                            if (radio.cacheService.isInCache(itemUri)) {
                                final CacheItem ci = radio.cacheService.getCacheItem(itemUri);
                                if (ci.complete) {
                                    if (!(canDownload && radio.isCachedFileAvailable(ci.fileName))) {
                                        // We were manually caching but the file is no longer there
                                        radio.cacheService.setComplete(itemUri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canDownload && radio.isCachedFileAvailable(ci.fileName)) {
                                        // The file is complete!
                                        radio.cacheService.setComplete(itemUri, true);
                                    } else {
                                        // The file is no longer cached
                                        radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != radio.playlist) {
                AudioCacheService service = radio.cacheService;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean o) {
            // The list is redrawn only for a finished, uncancelled run that changed at least one
            // entry.
            final boolean updated = o;
            if (!isCancelled()) {
                if (updated) {
                    if (null != radio.recyclerView) {
                        RecyclerView.Adapter adapter;
                        adapter = radio.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
