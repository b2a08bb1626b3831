/*
 * Runs the screen for one radio playlist: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and keeps cache state in line through a bound AudioCacheService.
 * The playlist comes from one of two places. It is either built straight from the Radio83226
 * resource arrays, or loaded, expanded and saved by the Radio83226_PlaylistManager service, which
 * hands results back through its static last-playlist slot and local broadcasts. onStart binds
 * both services and registers three local receivers, and onStop undoes all of that and saves the
 * playlist, so every service call here depends on those two callbacks. The playlist field, the
 * audioService reference and the one-shot auto-play flags are shared state: the service
 * connection, the playlist broadcasts and refreshAdapter each read and reset them. Context-menu
 * actions and the ringtone permission flow carry their pending request in pendingType and
 * pendingTrackIndex across dialogs and activity results.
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
 * Listens for the control buttons (play, pause, stop, prev, next, shuffle and repeat indicators)
 * and receives row clicks and row context-menu requests from PlaylistAdapter2.
 */
public class Radio83226
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;
    /**
     * Resource id for the app label used in share text; -1 means not looked up yet, and onCreate
     * fills it once.
     */
    int appLabelId = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start (no saved
     * state); -1 means none. Whichever of the service connection or refreshAdapter first sees both
     * a playlist and a service plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays allow the playlist to be expanded by the manager service. It
     * decides whether onStop saves, whether onRestart reloads, and whether the refresh action
     * appears, and it survives recreation through the saved-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once the playlist and the service are both present, and is then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true while the activity hands over a non-configuration instance, and reset to false
     * in onPause.
     */
    private boolean configChanging;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * Guards against a second bindService call while the first bind is still pending; onStop
     * resets it along with serviceBound.
     */
    private boolean bindRequested = false;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Scroll offset of the track-info dialog's ScrollView, restored by onPrepareDialog after
     * layout; 0 opens it at the top.
     */
    int trackInfoScrollY;
    /**
     * Title text for track-info dialog 2. For a stream with a song title it holds the item title,
     * a blank line, then the song title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener and bitrate summary from stream metadata; an empty string hides that section of the
     * dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for progress dialog 3; it is saved across recreation so
     * the fetch can be resumed.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. Cancelling progress dialog 3 or destroying the activity cancels
     * it and drops the reference.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL compared by isDifferentFromLastBad: a live stream whose URL matches it gets empty
     * metadata instead of a new fetch.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created during construction on the main thread, so the runnables posted to it run on the
     * main thread even when a fetch listener calls from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu replays showRefreshAction when it is true.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    private int lastRotation = -1;

    /**
     * Pending ringtone request while permission dialogs are open: 1 ringtone, 2 notification
     * sound, 3 alarm, and -1 none. The same numbers are used as the storage permission request
     * codes.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text on screen instead of queueing
     * behind the last one.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop buttons and the title and time text; applyToolbarColor
     * replaces it from the theme or the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * This screen's playlist. It may be swapped for the service's own instance when both describe
     * the same list, so that index changes made by the service show up here.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Switches for the context-menu entries; onCreateItemContextMenu adds only the enabled ones,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Phase of the paused-time blink; each tick of blinkTimer shows or hides the time and then
     * flips it.
     */
    private boolean blinkVisible = false;

    private CacheListener playlistLoader;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; audioService is null-checked
            // below before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons up to date with what the service is already doing.
            updateNowPlayingUi();

            // A service that is already paused on this playlist gets the same blinking time
            // display as a Paused broadcast would give.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist with player type 3 and auto-play
                // off, so binding alone starts nothing.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    // the service already holds this playlist, use its copy
                    playlist = playingPlaylist;

                    // The service's copy is kept and the adapter is pointed at it, so rows and
                    // service share one current index.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // A track is started only if the service is stopped, or paused on a different
                // playlist. For example, a paused track of this same playlist is left paused
                // instead of being restarted by auto-play.
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsPlaying);
                // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both flags are
                // cleared even when nothing could start, so auto-play is tried at most once per
                // launch.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first; then the entries of the older Radio83226
            // cache file are merged in and that file is deleted, so the merge lands in the new
            // file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83226_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader depends on the cache service and is dropped with it.
            playlistLoader = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time if blinkVisible is true and hides it otherwise, then flips
            // the flag, so successive ticks alternate. Before the time view is looked up, ticks do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshes the position display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Position -1 means the service has no position yet, and it is shown as 0:00. The
            // runnable posts itself again one second later only while the service reports playing,
            // so a pause or stop ends the loop after one more update.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through the time view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives playback broadcasts from AudioService through LocalBroadcastManager between onStart
     * and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist playing in the service are ignored, so this screen
            // does not mirror someone else's track.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");

                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or names no PlaybackState, so the
                // service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Once a real title has been shown, a stop blanks the title line; the
                        // no_track placeholder is left in place.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the blinking time display; the blink
                    // timer is stopped again by Stopped, Playing or Preparing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing restarts the one-second progress loop through updateNowPlayingUi
                        // and makes the time steady again.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While a track is preparing, the title shows the service's
                            // now-playing text and the time resets to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every row is rebound so per-row play-state indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent and is formatted by
                    // TimeFormatter for the time text.
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text;
                text = intent
                        .getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. A non-empty text that arrives while the
                // service is stopped, and after a real title was shown, is replaced by "" so the
                // stopped screen stays blank. For example, text "Song" with state Stopped and
                // statusText "Old" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String text;
                text = intent
                        .getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                // An error message takes over the title line; a broadcast without a message
                // changes nothing.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
     * unregistered in onStop.
     */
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
     * Receives results from Radio83226_PlaylistManager; the new playlist itself is read from the
     * manager's static getLastPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list: the service follows the new list only if it had none or was
                // playing this one.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // A loaded list gets repeat OFF and the stored or current shuffle mode. It is
                // reconciled with the service, shown, and written back through savePlaylist.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist p = Radio83226_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh expansion from the resource arrays
                // is requested.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, without the save, because the expand
                // request already asked the manager to save after expanding.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist p = Radio83226_PlaylistManager.getLastPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshAdapter();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on a name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect, and it stops the spinner.
                    PlaylistStatus p = PlaylistStatus.valueOf(status);
                    switch (p) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each entry keeps the track index as its item id and an action code as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes
     * both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // With no playlist or an out-of-range index, the menu stays empty.
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; hasCellularRadio treats a missing telephony
        // service as present.
        if (ringtoneMenuEnabled && hasCellularRadio()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Publishes an empty placeholder playlist through setLastPlaylist before starting the manager,
     * then passes the four resource array ids and the file name. The manager answers with a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83226_PlaylistManager.class);

        Playlist.PlaylistExpander pc = new Playlist.PlaylistExpander(this);
        pc.path = "Radio83226/radio_playlist_50";
        pc.source = Playlist.PlaylistSource.AUTOMATIC;
        pc.shuffleMode = getPlaylistMode();
        pc.repeatMode = Playlist.RepeatMode.OFF;
        pc.ownerClassName = this.getClass().getName();
        Radio83226_PlaylistManager.setLastPlaylist(pc.build());

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83226_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83226_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83226_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83226_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83226_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the stored scroll row. If the service is already bound it consumes the auto-play request the
     * same way the service connection does, so whichever comes second starts playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio83226);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                return;
            }
            else {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) in the activity's own preferences,
     * together with the playlist's play state and current index; restoreScrollPosition reads
     * listIndex back.
     */
    private void saveScrollState() {
        if (layoutManager == null) return;
        int currentVisiblePosition = layoutManager
                .findFirstCompletelyVisibleItemPosition();
        if (currentVisiblePosition == RecyclerView.NO_POSITION) {
            currentVisiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", currentVisiblePosition);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes at once, so the value is on disk before a reload reads it.
        editor.commit();
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only when
     * the title view is not yet cached, which playTrack forces by clearing it; the progress loop
     * is started while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlaylistActive()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            // Position -1 means no position yet; it is shown as 0:00, as in progressUpdater.
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

    /**
     * Null or empty messages are ignored. The single toast is created with empty text on first use
     * and then re-texted for each message.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // The track-info steps the Radio83226MetadataListener, Radio83226TrackInfoListener and
    // Radio83226ShowInfoRunnable helpers call by name.
    void dismissProgress() {
        // Drops the running fetch and its item, the same pair that showTrackInfo and the
        // progress-dialog cancel clear.
        metadataTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        // The next track-info dialog opens scrolled to the top, since onPrepareDialog scrolls to
        // this value.
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        // The station's own track-info code has no step here.
    }

    /**
     * Clears the fetch state at once, then does all dialog work on the main thread through
     * uiHandler: it closes progress dialog 3, fills the track-info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Uses stream metadata only when it is neither null nor the shared empty
                    // instance; otherwise only the item title and description are shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The summary holds an online or offline line (status 0 means offline),
                        // then current and unique listeners, peak, maximum and bitrate, each on
                        // its own line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // brings the playlist playing in the service in line with a newly loaded one
    private void syncPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service is still playing a different instance
        // of the same list, the current track position is carried over first. If the service's
        // list is a different list altogether, nothing is handed over. When the service has no
        // playlist, newPlaylist is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureInitialized();
                // This compares against the old playlist field, because callers assign the new
                // list before calling here. Only a service list that differs from it but matches
                // the new one is reconciled.
                if (!playingPlaylist.isEqualTo((Object) playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item at that index is
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by URI. For example, a reordered
                    // list whose playing URI now sits at row 4 gets index 4.
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows draw play or pause
                // marks correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this playlist; any other case
        // shows play.
        boolean playActiveItem = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActiveItem) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActiveItem) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL. Otherwise true unless the URL equals the last one recorded as bad, and
     * with no bad URL recorded every non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void showRefreshAction() {
        // When the menu item does not exist yet, the request is remembered in
        // startProgressWhenReady so onCreateOptionsMenu can expand the action view later.
        boolean wasNotReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = wasNotReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, and stores its name under
     * PLAYLIST_MODE, which getPlaylistMode reads first. Menu callers pass a null message, so no
     * toast is shown for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Sends the mode to the service, sets it on this playlist and stores its name under
     * REPEAT_MODE. Loaded or expanded playlists are still reset to OFF by the playlist receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83226_activity_title);

        // The control bar comes from a ViewStub: it is inflated with radio_controls and keeps no
        // extra id, and the stub is hidden if inflation gives nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // The recycler is used without a null check here and in several later methods, so
        // audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // State restored after recreation includes the open track-info dialog's contents and
        // scroll position, the last title, the pending spinner and whether the playlist is
        // expandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        boolean launched = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so a rotation does not play it
            // again. A launch from a notification turns off start-up auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launched = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !launched;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built at once from the four resource arrays and shown.
        if (!Radio83226_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83226_track_types, R.array.Radio83226_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours is 86,400,000 ms. While a track-info dialog is shown or a fetch is
                // pending, a max age of 0 is passed instead.
                long maxSave = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxSave = 0;
                }
                loadPlaylist(maxSave);
            } else {
                Playlist.PlaylistExpander pc = new Playlist.PlaylistExpander(this);
                pc.path = "Radio83226/radio_playlist_50";
                pc = pc.addTracks(this,
                        R.array.Radio83226_track_files,
                        R.array.Radio83226_track_titles,
                        R.array.Radio83226_track_descriptions,
                        R.array.Radio83226_track_types);
                pc.source = Playlist.PlaylistSource.AUTOMATIC;
                pc.shuffleMode = getPlaylistMode();
                pc.repeatMode = Playlist.RepeatMode.OFF;
                pc.ownerClassName = this.getClass().getName();
                playlist = pc.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // a restored bundle already holds it; an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83226_track_types, R.array.Radio83226_track_files);
            }
            if (Radio83226_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so applyToolbarColor takes its colours from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    /**
     * A preferences file keyed on AudioActivity rather than this class, holding the PLAYLIST_MODE
     * and REPEAT_MODE values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one, the playlist's or the service's mode is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            // valueOf throws if the stored name no longer matches a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Asks the manager to read the saved playlist file; it answers with PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR, and NOT_LOADED leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.action.LOAD", null, this,
                Radio83226_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83226_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when no position has been stored yet.
            int currentVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentVisiblePosition);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the row survives both recreation and a later refresh.
        saveScrollState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch whose
        // result later opens dialog 2.
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated by onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                {
                    // Each of the five blocks below works the same way: the heading, divider and
                    // text are shown when the value is non-empty and hidden with GONE otherwise,
                    // so empty sections take no space.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out; a direct scrollTo would fall short of the new text height.
                            final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (v != null) {
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.scrollTo(0, trackInfoScrollY);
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
                }
                return;

            case 3:
                // The item is copied into a final local so the listeners below use it even after
                // the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        // A live stream gets a stream metadata request unless its URL matches the
                        // last bad one, in which case the dialog opens at once with empty
                        // metadata.
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.DownloadListener2 responder =
                               new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    responder);
                            this.metadataTask = streamTask;
                            // StreamInfoTask calls back into showTrackInfo, which handles both a
                            // good and an empty result.
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Files get a track-info listener that closes progress dialog 3 and fills
                        // title, artist, album and year. The title follows the same "item title,
                        // blank line, tag title" layout as streams.
                        TrackInfoListener.EmptyOnFailure responder = new TrackInfoListener.EmptyOnFailure() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                removeDialog(3);
                                if (metadata.getTitle().length() > 0) {
                                    trackInfoTitle = item.title + System.getProperty("line.separator") +
                                            System.getProperty("line.separator") + metadata.getTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                trackInfoArtist = metadata.getArtist();
                                trackInfoAlbum = metadata.getAlbum();
                                trackInfoYear = metadata.getYear();
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(responder);
                            metadataTask = assetTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when it has one.
                                // For example, folder "Radio83226" and uri "a.mp3" open
                                // "Radio83226/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException exc) {
                                // If the asset cannot be opened, the dialog still opens with the
                                // item title, and the fetch state is cleared.
                                exc.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is not an asset is read from its URI by
                            // RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(responder);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped screen refreshes the ads. Depending on the manager's last
        // status, it repeats an expansion or reloads the saved file with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio83226_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses an intent with the START action and player type 3; bindRequested keeps a
        // second onStart from binding again before the first bind connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while it is unbound; its connection switches
        // and merges the cache file.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is not already there, so repeated starts do not
        // stack registrations; onStop unregisters and nulls each one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the UI up to date right away if the service is already bound; otherwise the
        // connection callback does it.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio83226_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both unbinds are guarded by their flags, and bindRequested is reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped, so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The pending item is stored only when a fetch is under way, so onCreate can tell from it
        // whether to reload with a max age of 0.
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog, so a rotation reopens the track info at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83226.PlaylistManager.action.SAVE", null, this,
                Radio83226_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83226_playlist.json");
        // The playlist goes to the manager through its static last-playlist slot rather than
        // through the intent, so it must be set before the service starts.
        Radio83226_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83226_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventLabel() {
        // Returns "radio_event"; the calls below discard it.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the system-settings
        // permission is now granted and a request is pending, it moves on to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items set handled to false so the base class also sees them; repeat items do
        // the same only when there is no playlist.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String msg = "";
                // While the service has a track, the share text is "listening to" plus the
                // now-playing text, followed by the stream URL for remote items. Otherwise the
                // playlist's current item is described by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to describe gives "listening to" plus the app label.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sharingIntent);
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved first, so refreshAdapter can return to it once the
                // expanded list arrives.
                saveScrollState();

                expandPlaylist();

                getEventLabel();
                getActivityTitleForAnalytics();
                Analytics
                        .logEvent("Radio", "Refresh",
                                "Radio83226");
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item shows the no_current_track message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handled = false;
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon when visible, and removed
        // from the menu otherwise.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists. Its reference is kept for
        // showRefreshAction, and a spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not restored after the next recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();

                return dialog;

            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;

                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the progress dialog stops the running fetch and
                                // forgets the item; without a running fetch the cancel does
                                // nothing further.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                return dialog;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A fetch that is still running is cancelled, and the service reference is dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventLabel();
                    getActivityTitleForAnalytics();
                    Analytics
                            .logEvent("Radio", "Play",
                                    "Radio83226");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    // Pause and stop go to the service as start intents with its own action
                    // strings, and the UI follows from the resulting state broadcasts.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // While the service plays this playlist, prev and next are sent to the service.
                // Otherwise only the local index moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // The current mode comes from the playlist, or from getPlaylistMode when there is
                // none, and the toggle switches between SHUFFLE and SEQUENTIAL.
                Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                if (mode != Playlist.ShuffleMode.SHUFFLE) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // With no playlist or no repeat mode set, the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each tap moves to the next mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and its playlist is the same list as this screen's.
        if (audioService == null) {
            return false;
        }
        boolean active;
        Playlist current = audioService.getPlaylist();
        active = playlist != null && playlist.isSameAs(current);
        return active;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer exists, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventLabel();
        getActivityTitleForAnalytics();
        Analytics
                .logEvent("Radio", "Play",
                        "Radio83226");
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist first, so the service starts from this row when it
            // is given the list.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, a row for the index, or a service,
        // nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi set the title again for the
            // new track.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback updates the UI later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even if the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) writing system settings needs no grant, so this is true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = ((TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE));
        // A device whose telephony service cannot be obtained is treated as having a radio.
        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        // The request is kept in the pending fields so onActivityResult can continue it when the
        // user comes back from system settings.
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system page for changing settings for this package,
                                // with request code 50.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int suggestedTextAndIconColor) {
        // -1 means the swatch has no background colour, so the control bar keeps its background;
        // the suggested text colour is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(suggestedTextAndIconColor);
    }

    private void applyToolbarColor(int suggestedTextAndIconColor) {
        // -1 means no suggested colour: the accent comes from the toolbar theme's primary colour
        // when the theme attribute resolves, and stays unchanged otherwise.
        if (suggestedTextAndIconColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            accentColor = suggestedTextAndIconColor;
        }
        // The secondary colour starts as the accent and is refined from the toolbar theme when
        // there is one.
        secondaryColor = accentColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeAttr), accentColor);
        }
        // Play, pause and stop are tinted with SRC_IN, so the icon shapes take exactly the accent
        // colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission; a grant
        // finishes the pending request with the matching RingtoneManager type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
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
        // The pending request is cleared whatever the result, so a refusal or an unrelated request
        // leaves nothing behind.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        Context context = this;
        // Setting a sound needs storage write access. Without it, the user sees an explanation
        // first if the system asks for one; otherwise the permission is requested directly, with
        // the sound type as the request code.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83226.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With access already granted, the sound is set at once and the pending request is
            // cleared.
            switch (type) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int resId;
        // The item id is the track index and the group id the action, as set in
        // onCreateItemContextMenu; id -1 goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 14 and 15 both play the chosen row, as a row click does.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventLabel();
                getActivityTitleForAnalytics();
                Analytics
                        .logEvent("Radio", "Play",
                                "Radio83226");
                break;

            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // Removing a download goes straight to the cache service when it is bound,
                        // and otherwise through a DELETE start intent.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                    item2.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteDownload(item2.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // Only downloadable items that are not live streams are downloaded;
                        // without a bound cache service a DOWNLOAD intent with AUTOPLAY false is
                        // used.
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.requestDownload(item2.uri);
                            }
                        }
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Download-then-play builds a play intent for this track and playlist,
                            // with a PendingIntent that reloads the saved playlist. Two separate
                            // RequestCodes values keep the two PendingIntents from matching each
                            // other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2.title;

                            Intent autoPlayIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83226_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }
                            intent = Radio83226_PlaylistManager.createLoadIntent(this, "Radio83226_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    intent, 0);
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    loadIntent);
                            final PendingIntent autoPlayPending = PendingIntent.getService(this,
                                    requestCode, autoPlayIntent, 0);
                            // If the play PendingIntent cannot be created, the download does not
                            // start and an error is shown.
                            if (autoPlayPending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // The cache service runs the play PendingIntent once the download
                                // allows it; unbound, the same request goes as a DOWNLOAD intent
                                // with AUTOPLAY true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item2.uri,
                                            false, true, autoPlayPending);
                                } else {
                                    intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                            autoPlayPending);
                                    startService(intent);
                                }
                                getEventLabel();
                                getActivityTitleForAnalytics();
                                Analytics
                                        .logEvent("Radio", "Play",
                                                "Radio83226");
                            }
                        }
                    }
                }
                break;
            }

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    boolean playSpecificItem = playlist.isSameAs(audioService.getPlaylist());
                    playSpecificItem = playSpecificItem && playlist.isCurrentIndex(trackIndex);
                    if (playSpecificItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playSpecificItem = playlist.isSameAs(audioService.getPlaylist());
                    playSpecificItem = playSpecificItem && playlist.isCurrentIndex(trackIndex);
                    if (playSpecificItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: {
                if (audioService != null && playlist != null) {
                    // For the service's current track, the playback position is reset as well; in
                    // every case the cached progress for the row's URI goes to 0 when the cache
                    // service is bound, and the rows are redrawn.
                    boolean forgetSpecificItem = playlist.isSameAs(audioService.getPlaylist());
                    forgetSpecificItem = forgetSpecificItem && playlist.isCurrentIndex(trackIndex);
                    boolean updated = false;
                    if (forgetSpecificItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // Storing the item and opening dialog 3 makes onPrepareDialog start the
                        // metadata fetch for it.
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;

            case 4: {
                intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(trackIndex);
                        if (current != null) {
                            // Share text for a row comes from buildNowPlayingText, which wraps the
                            // text in listening_to.
                            String msg = buildNowPlayingText(current);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 1: {
                if (ringtoneMenuEnabled) {
                    // When settings may already be written, the storage step follows directly;
                    // otherwise the system-settings grant is asked for first, and onActivityResult
                    // resumes from there.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then a phone radio for ringtones only. Each failure shows its own message.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem current = null;
            if (playlist.isValidIndex(trackIndex)) {
                current = playlist.getItem(trackIndex);
            }
            if (current != null) {
                if (current.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (hasCellularRadio() ||
                        type != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its result arrives as a local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", current);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    int resourceId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resourceId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds title plus an optional "(album, artist, year)" with the empty parts left out,
        // then the URI for remote items. For example, title "Morning", album "A", no artist and
        // year "1999" give "Morning (A, 1999)". With no title, only the URI is used.
        String msg = item != null ? item.title : "";
        if (msg == null) {
            msg = "";
        }
        if (item != null && msg.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasA = album != null && album.length() > 0;
            boolean hasAr = artist != null && artist.length() > 0;
            boolean hasY = year != null && year.length() > 0;
            if (hasA || hasAr || hasY) {
                msg += " (";
                if (hasA) {
                    msg += album;
                    if (hasAr) {
                        msg += ", " + artist;
                    }
                    if (hasY) {
                        msg += ", " + year;
                    }
                } else if (hasAr) {
                    msg += artist;
                    if (hasY) {
                        msg += ", " + year;
                    }
                } else if (hasY) {
                    msg += year;
                }
                msg += ")";
            }
            if (item.isRemote()) {
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += item.uri;
            }
        } else if (item != null) {
            String url = item.uri;
            if (url != null && url.length() > 0) {
                msg = item.uri;
            }
        }
        // The result is always wrapped in listening_to, even when the text is empty.
        return getString(R.string.listening_to, msg);
    }

    private String getRingtoneTypeName(int type) {
        int typeStringResId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeStringResId);
    }

    // reconciles the cache states with the playlist and the playback state
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; every access below goes through
         * this field.
         */
        Radio83226 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Works only when both a playlist and the cache service are there. For each row it
            // corrects the cache entry's complete and state flags against the file on disk and the
            // live playback state, and reports whether anything changed.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in, so no row
                    // counts as playing.
                    AudioItem item = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    String url;
                    int len = this.activity.playlist.size();
                    // The loop checks for cancellation on each row, so a cancel from onStop ends
                    // it early.
                    for (int i = 0; i < len && !this.isCancelled(); i++) {
                        AudioItem item2 = this.activity.playlist.getItem(i);
                        if (item2 != null) {
                            url = item2.uri;
                            boolean thisUrlPlaying = item2.isSameAs(item);
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cItem.complete) {
                                    // A complete flag is kept only with a non-empty file name
                                    // whose cached file exists. Otherwise it is cleared.
                                    boolean shouldHave = this.activity.audioCacheService
                                            != null && cItem.fileName != null &&
                                            cItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (!shouldHave) {
                                        this.activity.audioCacheService.setComplete(url, false);
                                        updated = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldHave = this.activity.audioCacheService
                                            != null && cItem.fileName != null &&
                                            cItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (shouldHave) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = cItem.state;
                                // Queued downloads are requested again only while a network is
                                // connected, and only for downloadable items that are not live
                                // streams.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item2.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status ==
                                        CacheItem.CacheState.STREAMING)) {
                                    // A row marked playing or streaming that the service is not
                                    // playing is set to STOPPED.
                                    if (!playingThisPlaylist || !thisUrlPlaying) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The row the service is playing is marked STREAMING or PLAYING, or
                            // PAUSED when paused; in any other state it is left alone.
                            if (playingThisPlaylist && thisUrlPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    AudioCacheService cacheService;
                                    CacheItem.CacheState status;
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(url, status);
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and play states are
                    // left as they are.
                    String url;
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cItem.complete) {
                                    boolean shouldHave = this.activity.audioCacheService
                                            != null && cItem.fileName != null &&
                                            cItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (!shouldHave) {
                                        this.activity.audioCacheService.setComplete(url, false);
                                        updated = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldHave = this.activity.audioCacheService
                                            != null && cItem.fileName != null &&
                                            cItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (shouldHave) {
                                        this.activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            }
            // The flag is boxed into a Boolean result and tells onPostExecute whether to redraw.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
