/*
 * Shows a fixed radio playlist in a RecyclerView, with play, pause and stop controls, a track-info
 * dialog and per-track context menus. Playback runs in AudioService and cached files in
 * AudioCacheService; onStart binds to both and registers three local-broadcast receivers, and
 * onStop undoes all of it. The playlist is either built straight from resource arrays in onCreate
 * or loaded and expanded by the Radio83186_PlaylistManager service, whose results return as
 * PLAYLIST_* broadcasts and are handed on to the audio service. Service broadcasts flow back
 * through AudioServiceReceiver into the title text, elapsed time, seek bar, play/pause buttons and
 * list rows. Setting a ringtone runs a chain of steps: write-settings permission, then storage
 * permission, then SetRingtoneService.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps, context-menu builds and button presses all return here, the
 * first two with a playlist position.
 */
public class Radio83186 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back; each key has to be used
     * in both places for the track-info dialog, refresh flags and status text to survive
     * recreation.
     */
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    private static final String LastBad7HtmlKey = "LastBad7Html";
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionKey = "NeedRefreshAction";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";
    private static final String StatusTextKey = "StatusText";
    private static boolean sEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it, with the "material"
     * argument, whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //region Properties
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
     * it with the no_track string, and it is saved in the bundle so the title can be put back
     * after recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until the first bind
     * completes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, which keeps
     * each receiver registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between a cacheConnection connect and either onStop's unbind or a disconnect; onStart
     * binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so no background pass runs after the screen is hidden.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once per dialog creation in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections; onPrepareDialog hides a whole section (heading, divider
     * and text) when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means a lookup is pending; it is saved as a
     * parcelable so onCreate can treat a pending lookup like an open dialog.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value; a match makes onPrepareDialog skip
     * the metadata fetch. It is volatile so a write from any thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist has to be expanded by the playlist manager; it decides
     * whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; cleared once a start of
     * track 0 has been tried with the service bound.
     */
    private boolean startupAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null before the menu exists or when onCreateOptionsMenu removed the
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be on screen; its OK button and its cancel both clear
     * it so it is not reopened after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingInfo;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppLabels, and share uses it for the
     * fallback app label.
     */
    int artworkIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Start values that applyThemeColor replaces during onCreate.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only while audioConnection is connected. bindRequested stops onStart
     * and playTrack from calling bindService again while a bind is pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * With these start values the context menu offers no ringtone, notification or alarm entries,
     * while share is offered; each flag is checked again when its menu item is handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinkTimer tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean timeBlinkState = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * its posts run on the main looper; background callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh creation and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it refreshes the controls, reconciles the
     * service's playlist with this screen's playlist, and then makes the single pending start of
     * playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // note that we are bound to the service
            serviceBound = true;
            // updateNowPlaying acts only when the service is playing this screen's playlist, so a
            // service busy with another list leaves the controls alone.
            updateNowPlaying();

            // After a bind the blink timer is not running, so a paused service on this playlist
            // needs it started again to show the blinking time.
            if (audioService != null) {
                if ((isPlayingCurrentPlaylist())
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists: an empty service takes this playlist without starting it, and
            // a service already on the same playlist lends its own instance so the rows show the
            // service's current index and state.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, receives this screen's list;
                    // setAutoPlay(false) keeps it from starting on its own.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Only a playlist that isSameAs the service's is swapped for the service
                        // object; a service playing some other list keeps it untouched.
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

                    // A track requested through the launch intent wins over the startup auto-play
                    // of track 0. As in refreshList, either starts only when the service is
                    // stopped, or paused on a different playlist. Both flags are cleared so a
                    // later reconnect does not start playback again.
                    boolean canSelect = playlist.isSameAs(audioService.getPlaylist());
                    // Example: stopped gives true; paused on another playlist gives true; paused
                    // on this playlist or playing anything gives false, so an ongoing session is
                    // not interrupted.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !canSelect);

                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startupAutoPlay = false;
                    } else if (startupAutoPlay) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        startupAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Registered in onStart for state, position, now-playing text, track-change and error
     * broadcasts from the audio service; it updates the controls on the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action matches none of the branches below and does nothing.
            String action = intent.getAction();

            // if not playing this playlist, ignore everything
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state as an enum name.
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing and Preparing stop the blinking and force the time view visible, so
                    // it is not left hidden halfway through a blink.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused starts blinking the elapsed time; the next Playing, Preparing or
                    // Stopped stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped rewinds the seek bar and time to zero and, unless the title already
                    // reads no_track, blanks the title.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the service's now-playing text at once and shows the pause
                    // button while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every handled state change redraws the rows so their per-track indicators follow
                // the service state.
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
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. While the service is stopped, a title
                // other than no_track is replaced by an empty string, which matches the Stopped
                // branch above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                // no action needed
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive takes no action for any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // no handling needed
        }
    }

    /**
     * Binding callbacks for AudioCacheService; the connect handler also points the service at its
     * cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // note that we are bound to the service
            cacheBound = true;
            // Calls switchFile with audio_cache.dat and then mergeAndDelete with
            // Radio83186_cache.dat, in that order, each time the cache service connects.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83186_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the flag so onStart binds again, and drops pendingInfo.
            cacheBound = false;
            pendingInfo = null;
        }
    };

    // toggles the elapsed time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Tick body: when timeBlinkState is false the view is hidden and the flag becomes true;
        // the next tick shows it again. Two ticks make one full blink.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns at once while the service is unbound, which also ends any polling loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // getPosition returns -1 when nothing is loaded. The seek bar receives that
                    // -1, which ProgressBar clamps to zero, and the time reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else { // not playing
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Posting through the seek bar ties the next tick to that view's message
                    // queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else { // not playing
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the playback state; doInBackground returns whether anything changed, and onPostExecute
     * redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute, because doInBackground reads it straight away.
         */
        Radio83186 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When enoughSpace is false no file is checked, exists stays false, and so each
                // complete item is marked incomplete and each DOWNLOADED item is reset to NONE.
                boolean enoughSpace = NetworkState.isAvailable();
                boolean hasNetwork = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // An empty item stands in when another playlist is playing, so the isSameAs
                    // test below is false for every row.
                    AudioItem currentItem = AudioItem.empty();

                    if (playingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    // The count is read once; the loop also stops early as soon as the task is
                    // cancelled.
                    int count = activity.playlist.size();

                    // Each item is handled in two steps: first its cache record is reconciled,
                    // then, if it is the track now playing, its state is set from the player.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // Items with no cache record skip both the file checks and the queue
                            // and stop handling.
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record marked complete whose file has gone, or whose file name
                                // is empty, is marked incomplete.
                                if (cacheItem.complete) {
                                    // check if file still exists
                                    File file = null;
                                    boolean exists = false;

                                    if ((enoughSpace) && (activity.cacheService != null)) {
                                        String name = cacheItem.fileName;

                                        if ((name != null) && (name.length() > 0)) {
                                            String path = activity.cacheService.getCachedPath(name);

                                            file = new File(path);

                                            if (file != null) {
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    // A missing file clears the complete flag; a present one
                                    // leaves the record unchanged and does not count as an update.
                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if file still exists
                                    File file = null;
                                    boolean exists = false;

                                    if ((enoughSpace) && (activity.cacheService != null)) {
                                        String name = cacheItem.fileName;

                                        if ((name != null) && (name.length() > 0)) {
                                            String path = activity.cacheService.getCachedPath(name);

                                            file = new File(path);

                                            if (file != null) {
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    // A DOWNLOADED record becomes complete when its file exists
                                    // and falls back to NONE otherwise; either way the list is
                                    // marked as changed.
                                    if (exists) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // Reads the state after the updates above have been applied to the
                                // record.
                                CacheItem.CacheState state = cacheItem.state;

                                // With a network, a record still QUEUED is sent for download
                                // again, but only for items that are downloadable and not live
                                // streams.
                                if ((hasNetwork) && (state == CacheItem.CacheState.QUEUED)) {
                                    // track old queued items
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        // start caching
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // stop tracks that are not playing
                                    if ((!playingList) || (!currentTrack)) {
                                        // A record left as PLAYING or STREAMING for any track
                                        // other than the current track of the playing list is
                                        // moved to STOPPED.
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record as it is.
                            if (playingList && (currentTrack)) {
                                // update state of current track
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming tells a stream that is playing apart from
                                    // playback of a cached file.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    // PAUSED is set on each pass while paused, so the list is
                                    // redrawn each time the task runs.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else { // service not bound
                    // check files in cache using uris from playlist
                    int count = activity.playlist.size();

                    // Without the audio service only the disk checks run; no playback state is set
                    // and no queued download is restarted.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.complete) {
                                    // check if file still exists
                                    File file = null;
                                    boolean exists = false;

                                    if ((enoughSpace) && (activity.cacheService != null)) {
                                        String name = cacheItem.fileName;

                                        if ((name != null) && (name.length() > 0)) {
                                            String path = activity.cacheService.getCachedPath(name);

                                            file = new File(path);

                                            if (file != null) {
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if file still exists
                                    File file = null;
                                    boolean exists = false;

                                    if ((enoughSpace) && (activity.cacheService != null)) {
                                        String name = cacheItem.fileName;

                                        if ((name != null) && (name.length() > 0)) {
                                            String path = activity.cacheService.getCachedPath(name);

                                            file = new File(path);

                                            if (file != null) {
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    if (exists) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is auto-boxed into the Object result and unboxed again in onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task or a pass that changed nothing leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean updated = (Boolean) result;

                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone-set and error broadcasts from SetRingtoneService; neither changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Receives playlist-manager results. Loaded and expanded playlists replace the screen's
     * playlist and go to the audio service, a missing file starts an expansion, and errors stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A SAVED broadcast matches an empty branch, and unknown actions fall through, so
            // neither does anything.
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // list. A bound service with no playlist also counts as current.
                boolean isCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))));
                // A loaded list always gets repeat OFF and the stored shuffle mode, whatever modes
                // were saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the loaded list through a static holder rather than in the
                // broadcast; a null result leaves everything unchanged.
                Playlist loaded = Radio83186_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setLoadedPlaylistState copies the service's current index and state into the
                    // new list; then the rows are rebuilt and the list is written back to disk.
                    setLoadedPlaylistState(playlist);
                    refreshList();
                    savePlaylist();

                    // A current service is pointed at the new list object so its later changes
                    // show up in the rows.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        // As in onServiceConnected, blinking restarts when the service is paused
                        // on this playlist.
                        if ((isPlayingCurrentPlaylist()) &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from resources by an
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here;
                // expandPlaylist already asked the manager to save once expansion finishes.
                boolean isCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio83186_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setLoadedPlaylistState(playlist);
                    refreshList();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when no expanded list could be read.
                stopRefreshAnimation();     // show refresh icon when done
            } else if ("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                // and a name outside the enum makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();     // show refresh icon on error
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Static Methods
    private static String buildEventName() {
        // Lowercases "Radio" and adds a suffix, so the result is "radio_event".
        String name = "Radio";

        return name.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track inside the listening_to string. Example: title "Song",
     * artist "A", year "1999", no album gives "Song (A, 1999)"; a remote track then gets a space
     * and its uri added.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;

            // With no title the uri alone is used, and the remote-uri suffix below is skipped;
            // with neither, the placeholder in listening_to receives an empty string.
            if ((title == null) || (title.length() == 0)) {
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = track.uri;
                }
            } else {
                // description includes title
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean hasInfo = ((hasArtist) || (hasAlbum) || (hasYear));

                // Inside the brackets the order is artist, album, year, joined by ", ", and absent
                // parts are left out; without artist it starts at album, and with only a year it
                // is just the year.
                if (hasInfo) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                // isRemote adds the uri so the person receiving the text can find the stream.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
        }

        // Always wraps the result in listening_to, so the result contains that template's text
        // even when description is empty.
        return getString(R.string.listening_to, description);
    }
    //endregion

    //region Permissions
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * The three SET_* codes are used both as permission request codes and as keys that
     * startSetRingtone maps to RingtoneManager types.
     */
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Request code waiting for a permission answer, or -1. The dialog callbacks,
     * onRequestPermissionsResult and onActivityResult all reset it to -1 once the request ends.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name it carries the playlist position sent from onContextItemSelected, which
     * startSetRingtone uses as the track index; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Before Android M there is no WRITE_SETTINGS runtime check, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; a
     * back-key dismissal goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yesAnswerListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesAnswerListener)
                .setNegativeButton(android.R.string.cancel, yesAnswerListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the chain when settings cannot be written. The pending code and position are
     * stored before the prompt so onActivityResult can continue from them after the system screen
     * returns.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String prompt = getString(R.string.write_settings_permission_request);

        showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any answer other than the positive button, including the negative one,
                        // abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // user answered yes; open the system settings screen
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // Opens the write-settings screen for this package only; the
                                // result arrives in onActivityResult under request code 50.
                                settingsIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(settingsIntent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            }

                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // user answered no; clear pending request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }

                            break;
                        }
                    }
                },
                // Cancel request if Android back key pressed
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Second step of the chain. With the storage permission already granted it starts the ringtone
     * job straight away; otherwise it asks, with a rationale dialog first when the system says one
     * should be shown.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Below Android M a permission declared in the manifest is reported as granted, so this
        // check then goes straight to the final branch.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String prompt = getString(R.string.file_save_permission_request);

                // The rationale dialog asks for the permission only after a positive answer, using
                // the pending code stored above.
                showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive answer passes pendingRequestCode, which this
                                    // method set just above, so the result returns to
                                    // onRequestPermissionsResult under the same code.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // we will receive a call to onRequestPermissionsResult
                                        // when the user allows or denies access to storage
                                        ActivityCompat.requestPermissions(Radio83186.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // user denied permission; clear pending request
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }

                                    break;
                                }
                            }
                        },
                        // Cancel request if Android back key pressed
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // onRequestPermissionsResult (below) handles the callback and will
                // continue processing the request if the permission is granted
            }
        } else { // permission is already granted
            // Each SET_* code picks its RingtoneManager type; an unknown code does nothing and the
            // pending values are still cleared.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Completes the storage step. A cancelled request gives empty result arrays, which counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The stored pending position picks the track, because the request code alone
                    // does not carry it.
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after any result, including codes this screen did not issue.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is still
     * pending, the chain continues at the storage step; otherwise it is abandoned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both values must still be set; a request that a dialog already cleared does not
                // continue.
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else { // return was cancel
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // Passed to the superclass for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Toolbar Methods
    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title as reported to analytics.
        return getString(R.string.Radio83186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed activity type reported to analytics.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False leaves window colouring to the base class's default handling.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that may act as this screen's parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int navBarColor, int primaryColor) {
        // -1 means no navigation-bar colour was found, so the control strip keeps its layout
        // background.
        if (navBarColor != -1) {
            toolbarColor = navBarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // A primary colour of -1 makes applyThemeColor fall back to the toolbar theme.
        applyThemeColor(primaryColor);
    }
    //endregion

    //region View Methods
    private static final int NEW_TRACK_DIALOG = 3;
    /**
     * Managed dialog ids for showDialog: NEW_TRACK_DIALOG is the progress spinner shown during a
     * lookup, and TRACK_INFO_DIALOG shows the results.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog; onPrepareDialog runs before each
        // showing and fills in the content.
        Dialog dialog;

        switch (id) {
            case NEW_TRACK_DIALOG:
                // Indeterminate spinner shown while a lookup task runs; onPrepareDialog starts
                // that task.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the task, forgets the item and removes the dialog
                // so the next lookup gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(NEW_TRACK_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated with no parent, as AlertDialog.setView needs, and kept in a field so
                // onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and a cancel clear the flag, so a
                                        // closed dialog is not restored after rotation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                // Ids not handled here are passed to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog the view is refilled each time, because the trackInfo fields change
        // between showings.
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled while showingTrackInfo is false, so the view keeps its old text.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    // An empty or null title shows the track_has_no_title text.
                    String title = trackInfoTitle;

                    if ((title != null) && (title.length() > 0)) {
                        // no action (OK)
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    text.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section follows the same rule: with text, the heading, divider and text are
                // shown; without, all three are GONE. Album, year, shoutcast and description below
                // repeat it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                // Album section, same show-or-hide rule.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                // Year section, same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                // Shoutcast section, which holds the stream status text built in showTrackInfo.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                // Description section; it also restores the saved scroll offset.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; before
                            // layout the content has no height and scrollTo would have nothing to
                            // scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == NEW_TRACK_DIALOG) {
            // The spinner is being shown, so the lookup for gettingTrackInfo starts here; with no
            // item the spinner is taken down again.
            final AudioItem currentItem = gettingTrackInfo;

            if (currentItem != null) {
                // A live stream is queried for stream metadata, unless its uri equals lastBadHtml;
                // in that case the dialog opens at once with empty metadata.
                if (currentItem.type.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        gettingTrackInfo = currentItem;

                        // Radio83186MetadataListener receives the StreamInfoTask result.
                        final StreamInfoTask.DownloadListener2 listener = new Radio83186MetadataListener(this, currentItem);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, StreamMetadata.empty());
                    }
                } else {
                    // Non-live items read tags from the asset or from the remote uri; each path
                    // finishes through showTrackInfo.
                    gettingTrackInfo = currentItem;

                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadata(StreamMetadata info) {
                            showTrackInfo(currentItem, info);
                        }
                    };

                    if (currentItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String uri = currentItem.uri;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = (playlist != null) ? playlist.folder : null;

                            if ((path != null) && (!"".equals(path))) {
                                path = path + "/" + uri;
                            } else {
                                path = uri;
                            }

                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // On failure the lookup is abandoned and the spinner removed, with no
                            // info dialog shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // The removal is posted so it runs after the current showDialog call
                            // has finished preparing the spinner.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(NEW_TRACK_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item type is looked up from its uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                    }
                }
            } else {
                // No item to look up, for example after a restore without a pending lookup, so the
                // spinner is removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(NEW_TRACK_DIALOG);
                        }
                    });
                }
            }
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays. The result
        // returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until
        // then.
        Intent expandingIntent = new Intent("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83186_PlaylistManager.class);

        // The expander sets path, modes and owner for the list being rebuilt.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio83186/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The seed list is placed in the manager's static holder before startService, so it is in
        // place by the time the EXPAND intent is handled.
        Radio83186_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four arrays give each track's file, title, description and type, matching the arrays
        // onCreate uses when no expansion is needed.
        expandingIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83186_track_files);
        expandingIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83186_track_titles);
        expandingIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83186_track_descriptions);
        expandingIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83186_track_types);
        expandingIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83186_playlist.json");
        expandingIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // SAVE_AFTER_EXPANDING has the manager write Radio83186_playlist.json when it finishes, so
        // the PLAYLIST_EXPANDED handler does not save again.
        startService(expandingIntent);

        startRefreshAnimation();
    }

    private void refreshList() {
        // Returns while the list view does not exist yet.
        if (recyclerView == null) {
            return;
        }

        // set adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter2(this, this,
                    this, playlist, R.layout.audio_list_row_radio83186));
        } else {
            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row that saveListState stored.
        restoreScrollPosition();

        // The one pending start of playback happens here only if the service is already bound;
        // otherwise the flags stay set for onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean canSelect = false;

                    if (playlist != null) {
                        canSelect = playlist.isSameAs(audioService.getPlaylist());
                    }

                    // Same rule as onServiceConnected: start only when the service is stopped, or
                    // paused on a different playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !canSelect)) {
                        playTrack(autoPlayTrack);
                    }

                    // The requested track is used once, whether or not it started.
                    autoPlayTrack = -1;
                } else if (startupAutoPlay) {
                    boolean canSelect = false;

                    if (playlist != null) {
                        canSelect = playlist.isSameAs(audioService.getPlaylist());
                    }

                    // Track 0 starts on a fresh launch under the same rule.
                    if (audioService.isStopped() || (audioService.isPaused() && !canSelect)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending there is nothing to clear.
                    return;
                }

                // Reached after either attempt, so startup auto-play is not tried again once the
                // service was bound.
                startupAutoPlay = false;
            }
        }
    }

    private void startRefreshAnimation() {
        // expandActionView shows the refresh item's expanded, progress-style view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // With no menu item yet the request is remembered, and onCreateOptionsMenu starts the
            // animation once the item exists.
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears the remembered request, so a later menu build does not restart the
        // animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // The lookup is over, so the pending fields are cleared straight away, before the posted
        // UI work runs.
        trackInfoTask = null;
        gettingTrackInfo = null;

        // Lookup tasks may call this from a background thread, so all dialog and field work is
        // posted to the main thread.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(NEW_TRACK_DIALOG);

                    // Compares with the shared empty instance by reference; any other metadata
                    // object counts as real data.
                    if ((info != null) && (info != StreamMetadata.empty())) {
                        // The platform line separator keeps the text's line breaks as the system
                        // writes them.
                        String newline = System.getProperty("line.separator");
                        String infoText = "";
                        String name = info.getSongTitle();

                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // breaks, then "Tune"; an empty song leaves just "Station".
                        if (name.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + name;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int resId = R.string.metadata_status_offline;

                        // A status of zero shows metadata_status_offline; any other value shows
                        // online.
                        if (info.status != 0) {
                            resId = R.string.metadata_status_online;
                        }

                        // One line each for status, current/unique listeners, peak, maximum and
                        // bitrate, in that order.
                        infoText += getString(resId);
                        infoText += newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        infoText += newline + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        infoText += newline + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        infoText += newline + getString(R.string.metadata_bitrate,
                                info.bitrate);

                        trackInfoShoutcast = infoText;
                    } else {
                        // Without metadata the shoutcast section is emptied, so onPrepareDialog
                        // hides it.
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    }

                    // Only title, shoutcast and description are set from a lookup; artist, album
                    // and year are emptied so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    // Shown after the spinner was removed above, so the two dialogs never overlap.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        gettingTrackInfo = null;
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

    private void setTrackTitle(String title) {
        // statusText is stored even when no view is found, so onSaveInstanceState still saves it.
        statusText = title;

        // The view is looked up lazily and cached; onStop and playTrack null the cache to force a
        // new lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String title) {
        // Same lazy lookup for the elapsed-time view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(title);
        }
    }
    //endregion

    //region Other Methods
    private void applyThemeColor(int color) {
        // -1 means "use the toolbar theme's primary colour"; if the theme attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeAttr);

                color = ThemeUtils.getPrimaryColor(context);

                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // The accent colour starts equal to the primary colour and, where a toolbar theme exists,
        // is replaced by the theme's secondary colour for it.
        accentColor = primaryColor;

        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeAttr);

            accentColor = ThemeUtils.getSecondaryColor(context, primaryColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour with primaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The title and time texts use the same primary colour as the icons.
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

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this preferences file, shared with any code that opens
        // the same name.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Picks the shuffle mode in order: stored preference, this playlist, the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", null);

            if (name != null) {
                // A stored name that no longer matches a ShuffleMode constant makes valueOf throw.
                mode = Playlist.ShuffleMode.valueOf(name);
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both this playlist and the service's playlist, which may be the same
        // object, so the next track choice follows it whichever one is in use.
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

        // commit writes synchronously, so the stored mode is in place before any later
        // getPlaylistMode call.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // A null or empty message changes the mode without a toast; the options-menu items use
        // that.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode, while this playlist's field is set directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored like the shuffle mode; note that loaded playlists are still forced to repeat OFF
        // by the playlist receiver.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load Radio83186_playlist.json. The MAX_AGE_MILLISECS extra is
        // maxAge; callers pass 86400000 (24 hours) or 0.
        Intent intent = new Intent(
                "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.action.LOAD",
                null,
                this,
                Radio83186_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83186_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void restoreScrollPosition() {
        // getPreferences gives a file private to this activity class, separate from getPrefs.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example for an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();

                if (edit != null) {
                    edit.putInt("listIndex", index);

                    // The playback state name and current index are saved with the row, but only
                    // when a playlist exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, before the activity may be stopped.
                    edit.commit();
                }
            }
        }
    }

    private void playTrack(int index) {
        // The current index changes even if the method returns early below, so the row highlight
        // moves even without a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track comes from the adapter; an index it cannot resolve ends the call.
        AudioItem track = null;
        PlaylistAdapter2 adapter =
                (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null) {
            track = adapter.getItem(index);
        }

        if (track == null) {
            return;
        }

        // Without a bound service only the local index changed.
        if (audioService == null) {
            return;
        }

        // The service takes this playlist object, and the play intent names the track by index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);  // start playing below

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);

        // startService keeps the service running after the screen unbinds.
        startService(intent);

        // Clearing the cached view makes the next updateNowPlaying write the new track's title.
        trackTitleView = null;
        // Binds with the play intent if no connection exists yet; otherwise the controls are
        // refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }
    //endregion

    //region Helpers
    private static boolean isExternalStorageMounted() {
        boolean result;
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        String storageState = Environment.getExternalStorageState();

        result = Environment.MEDIA_MOUNTED.equals(storageState);

        return result;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and the service's playlist
        // isSameAs it; the receivers and controls rely on this.
        boolean result = ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));

        return result;
    }

    private boolean isNewHtml(String htmlDigest) {
        // A null argument gives false. Otherwise it is true unless the text equals lastBadHtml;
        // for example "x" against a null lastBadHtml gives true.
        boolean result = false;

        if (htmlDigest != null) {
            result = !(htmlDigest.equals(lastBadHtml));
        }

        return result;
    }

    private boolean hasTelephony() {
        // A device with no TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getTypeLabel(int ringtoneType) {
        int resId;

        // Maps a RingtoneManager type to its display label.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                // Any type other than the three handled ones throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void startSetRingtone(int index, int ringtoneType) {
        // Checks in order: storage, playlist, valid index, live stream, and telephony for the
        // ringtone type; each failure shows its own long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // An invalid index leaves item null, which reports could_not_get_selected_item.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    String title;
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the requested sound type.
                    if (item.type.isLiveStream()) {
                        title = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));
                        Toast.makeText(this, title,
                                Toast.LENGTH_LONG
                        ).show();
                    } else if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // The item, playlist folder and RingtoneManager type go to
                        // SetRingtoneService; its result comes back as a broadcast.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        // Reached only for TYPE_RINGTONE on a device without telephony.
                        title = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, title,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    // A null item from a valid index reports could_not_get_selected_item.
                    String title = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, title,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                // No playlist has been built or loaded yet.
                String title = getString(R.string.error_no_playlist);
                Toast.makeText(this, title,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            // Without mounted storage nothing else is checked.
            String title = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, title,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setLoadedPlaylistState(Playlist list) {
        // Copies the service's position and state into a newly loaded list and hands the list to
        // the service. Nothing happens while the service is unbound or the list is null.
        if ((audioService != null) && (list != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist simply receives the new list below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service holds exactly this screen's current playlist, the index copy is
                // skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service busy with an unrelated playlist is left alone entirely, with no
                    // state copied and no list handed over.
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }

                    // The service's index is trusted only when its item there matches the
                    // service's current item; otherwise the current item is searched for in the
                    // new list.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))) {
                        // The item is searched for by value first, then by uri; a miss leaves -1,
                        // which isValidIndex rejects.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = list.indexOf(currentItem);

                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An invalid index keeps whatever current index the loaded list had.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the rows show playing, paused or stopped
                // correctly.
                list.playbackState = audioService.getState();
            }

            // playerType is set to 3 whenever the service receives a list from this screen.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // Writes this screen's playlist to Radio83186_playlist.json through the manager.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.action.SAVE",
                null, this, Radio83186_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83186_playlist.json");
        // The static holder is filled before startService, so the list is in place when the SAVE
        // intent is handled.
        Radio83186_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Leaves menu preparation to the superclass.
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    private void updateNowPlaying() {
        // Acts only for this screen's playlist on a bound service.
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view is null, that is, on the first
                // call or after playTrack or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position, shown as 0:00.
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                // Starts the one-second polling loop while playing; it is posted through the time
                // view, so no polling starts before that view has been found.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // A service with no track shows 0:00.
                setTimeText("0:00");
            }

            // Shows the pause button only while playing this screen's playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing another playlist gives false, so play is shown and pause hidden.
        boolean hidePlay = ((playing) && (isPlayingCurrentPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is left to the superclass.
        super.onBackPressed();
    }
    //endregion

    //region Event Handlers
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // Starts the tapped row through playTrack, which also moves the current index and binds if
        // needed.
        playTrack(position);

        // These two calls are made before logging; only Analytics.logEvent sends anything.
        buildEventName();
        getActivityTitleForAnalytics();

        // Logged even when playTrack returned early.
        Analytics.logEvent("Radio", "Play", "Radio83186");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group id encodes the action and item id the row position, so onContextItemSelected
        // recovers both.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            // Track info is offered only for a real item; without one the header falls back to the
            // generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 leads to the track info lookup.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony; notification and alarm do not.
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Group 4 shares the row's description.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs setContentView through the overridden hook, so views exist before
        // the lookups below.
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services and the playlist manager are received through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83186_activity_title);

        // Replaces the control-strip stub with the radio layout; with NO_ID the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();

            // If nothing was inflated the stub is hidden so it takes no space.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all report to onClick.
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

        // The layout must contain the recycler view; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks up the app label used as the share fallback.
        if (artworkIndex == -1) {
            artworkIndex = AppLabels.getLabelId(this);
        }

        // true while restoring a shown or pending track info dialog
        boolean restoringTrackInfo = false;
        Intent intent;

        // Restores dialog and flag state after recreation; a fresh launch skips this.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            // Either an open dialog or a pending lookup counts as restoring, which forces a fresh
            // load below.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);

            // A pending lookup item comes back as a parcelable.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

            // The title text is shown at once rather than waiting for the service.
            statusText = savedInstanceState.getString(StatusTextKey);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh flags return so onCreateOptionsMenu rebuilds the same menu and spinner.
            progressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            refreshNeeded = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }

        intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The auto-play extra counts only on a fresh launch; a recreation must not start
            // playback again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true; a recreation or a notification tap
        // gives false.
        startupAutoPlay = (savedInstanceState == null) && (!fromNotification);

        // When the manager is idle this screen builds or requests the playlist itself; when busy,
        // the broadcast it sends later delivers the list.
        if (!Radio83186_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager; others are built straight from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83186_track_types,
                    R.array.Radio83186_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge;

                // 0 is passed while a dialog is being restored and 86400000 (24 hours) otherwise.
                if ((showingTrackInfo) || (restoringTrackInfo)) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }

                loadPlaylistIfStale(maxAge);
            } else {
                // Built synchronously from the same four arrays that expandPlaylist hands to the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio83186/radio_playlist_5";
                expander = expander.addTracks(this, R.array.Radio83186_track_files,
                        R.array.Radio83186_track_titles,
                        R.array.Radio83186_track_descriptions,
                        R.array.Radio83186_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // Modes are taken from preferences, with repeat OFF.
                playlist = expander.build();

                // Fills the list and, if the service is already bound, tries the startup play.
                refreshList();
            }
        } else {
            // A fresh start recomputes the flags; a recreation keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83186_track_types,
                        R.array.Radio83186_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner while an expansion started earlier is still running.
            if (Radio83186_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then control media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad slot.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup so it does not call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The service reference is dropped here; the binding itself was already released in
        // onStop.
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and playback state each time the screen leaves the foreground.
        saveListState();

        // Reset so configRetained is true only between onRetainCustomNonConfigurationInstance and
        // the next pause.
        configRetained = false;
    }

    @Override
    protected void onRestart() {
        // On returning from the background, an expandable playlist is refreshed.
        super.onRestart();

        // Non-expandable playlists are fixed, so nothing is reloaded.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio83186_PlaylistManager.getStatus(this);

            // EXPANDED status triggers another expansion.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved list is reloaded when it is older than 86400000 ms, 24 hours.
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        // Nothing beyond the superclass runs on resume.
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; the superclass supplies the returned object.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Restoration is done in onCreate; only the superclass runs here.
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves view state first.
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only when one exists.
        if (gettingTrackInfo != null) {
            outState.putParcelable(GettingTrackInfoKey, gettingTrackInfo);
        }
        // The last html digest is saved so isNewHtml gives the same answers after recreation.
        outState.putString(LastBad7HtmlKey, lastBadHtml);

        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is not written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
                }
            }
        }

        // All track-info strings are saved, even when empty.
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReadyKey, progressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, refreshNeeded);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        outState.putString(StatusTextKey, statusText);
    }

    @Override
    public void onStart() {
        // Binding and receivers are set up on each start and released in onStop, so the screen
        // gets service updates only while visible.
        super.onStart();

        // The preferred player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to Service
        if (!serviceBound) {
            // bindRequested stops a second bind when playTrack has already started one.
            if (!bindRequested) {
                bindRequested = true;

                // START intent with a PLAYER_TYPE extra of 3.
                Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                        AudioService.class);

                intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Binds the cache service on each start while it is unbound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for the five broadcasts the audio receiver handles.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter so the categories used in its broadcasts
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listens for SetRingtoneService results.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for all five playlist-manager broadcasts, including SAVED.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83186.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once; when the bind is still pending, onServiceConnected
        // refreshes them again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Saving comes first so the list is written while the screen still holds it.
        super.onStop();

        // if necessary, write out playlist state
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so the manager does not
            // receive a second job at the same time.
            if (!Radio83186_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Any running cache pass is cancelled with interruption.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also resets bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart can register a new one.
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

        // Cached views are dropped so the next lookup finds the current views.
        trackTitleView = null;
        seekBar = null;
        // Stops the spinner; a running expansion does not restart it until onCreate or the menu
        // asks again.
        stopRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id holds the row position and group id the action; -1 means the item was not built
        // by onCreateItemContextMenu.
        boolean result = true;

        int position = item.getItemId();
        int groupId = item.getGroupId();
        Intent intent;

        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            // Groups 11 to 19 cover cache and playback actions, 6 track info, 1 to 3 sound
            // settings and 4 share; other groups go to the superclass.
            switch (groupId) {
                // Downloads the track and starts it afterwards: a PendingIntent to the audio
                // service is handed to the cache download as the action to run once the file is
                // ready.
                case 11: // cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, because PendingIntents that differ only in
                                // extras would otherwise be treated as one.
                                int startCode = RequestCodes.next();
                                Playlist theList = playlist;
                                String theTitle = audioItem.title;
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev278432.app416902.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                                if (theList != null) {
                                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
                                            theList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio83186_PlaylistManager.getPrefsName());
                                if ((theTitle != null) && (!theTitle.isEmpty())) {
                                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", theTitle);
                                }
                                // A load intent for the saved playlist file is attached so the
                                // audio service can reload the list when it starts.
                                Intent loadIntent = Radio83186_PlaylistManager.createLoadIntent(this,
                                        "Radio83186_playlist.json");

                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                // Flags of 0 create the PendingIntent or reuse a matching one.
                                PendingIntent pendingIntent = PendingIntent.getService(this, startCode, playIntent, 0);

                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Without a bound cache service the same download is sent
                                        // as a DOWNLOAD intent carrying the auto-play
                                        // PendingIntent.
                                        Intent cacheIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    // Logged only when a PendingIntent was created.
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio83186");
                                } else {
                                    // A null PendingIntent means the service could not be reached
                                    // for later playback.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Queues a download without playing; downloadable, non-live items only.
                case 12: { // queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri);
                                } else {
                                    // Unbound fallback sends DOWNLOAD with AUTOPLAY false.
                                    intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13: // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play track
                    // Starts the track just as a row tap does.
                    playTrack(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83186");
                    break;

                // Pauses only when the service plays this playlist and this row is its current
                // track.
                case 16: // pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean canSelect = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);

                            if (canSelect) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // The pause is sent as a service intent, not a direct call.
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Stop follows the same rule as pause, but for the row's track only.
                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean canSelect = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);

                            if (canSelect) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Resets the row's saved progress: for the current track the service position goes
                // back too, and the cached progress is zeroed whenever the cache service is bound.
                case 18: // reset track
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean canSelect = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                            boolean needRefresh = false;

                            if (canSelect) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // resetPosition is called only after the isCurrentIndex check.
                                audioService.resetPosition();

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }

                                needRefresh = true;
                            } else {
                                // For other rows only the cache record changes, and the list is
                                // redrawn only if that happened.
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);

                                    needRefresh = true;
                                }
                            }

                            // Redraws the rows so the reset progress shows.
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly when bound and through a DELETE intent
                // otherwise.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to start the lookup.
                            gettingTrackInfo = audioItem;
                            showDialog(NEW_TRACK_DIALOG);
                        }
                    }
                    break;

                // Sound settings need write-settings permission first; canWriteSettings decides
                // whether the chain starts at the settings screen or at the storage step.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // The row position travels as the ringtoneType argument and becomes
                        // pendingRingtoneType.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(SET_RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsThenSet(SET_RINGTONE_REQUEST, position);
                        }
                    }
                    break;

                // Same chain as the ringtone, with the notification code.
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(SET_NOTIFICATION_REQUEST, position);
                        } else {
                            requestWriteSettingsThenSet(SET_NOTIFICATION_REQUEST, position);
                        }
                    }
                    break;

                // Same chain with the alarm code.
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(SET_ALARM_REQUEST, position);
                        } else {
                            requestWriteSettingsThenSet(SET_ALARM_REQUEST, position);
                        }
                    }
                    break;

                // Shares the row as plain text through the system chooser.
                case 4: // share
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // describeTrack wraps in listening_to, so the result is non-empty
                                // unless that template is empty.
                                String title = describeTrack(audioItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, artworkIndex));
                                }

                                // ACTION_SEND with text/plain lets any app that handles plain text
                                // receive it.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this,
                                        message,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this,
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        // Nothing is started when an error toast was shown.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result decides whether super also handles the item; items that return false pass
        // through.
        boolean result = true;

        int itemId = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Each options item maps to one action below.
        switch (itemId) {
            // This screen has no current-track jump and only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expansion so the rebuilt list scrolls back to
                // it.
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Radio83186");
                break;

            // Repeat items need a playlist; without one they pass to super.
            case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                    } else {
                        result = false;
                    }
                }
                break;

            case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                    } else {
                        result = false;
                    }
                }
                break;

            case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                    } else {
                        result = false;
                    }
                }
                break;

            // Shares what is playing: the service's now-playing text, plus the uri for a remote
            // item; otherwise this playlist's current track; otherwise the app label.
            case R.id.share: {
                String title = "";

                // Uses the service whenever it has a track, even one from another playlist.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String itemTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if ((itemTitle != null) && (itemTitle.length() > 0) &&
                            (!itemTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, itemTitle);
                    }

                    // A remote current item adds its uri, after a space when text already exists.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the playlist's current index picks the track, if
                    // one is set.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        title = describeTrack(audioItem);
                    }
                }

                // Last fallback: listening_to with the app label.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppLabels.getLabel(this, artworkIndex));
                }

                // Started directly, with no chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
            }
            break;

            // The shuffle items change the mode without a toast and still return false, so super
            // also sees them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;

            // Sends a stop to the service if bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Unknown items pass to super.
            default:
                result = false;
                break;
        }

        // super runs only when this method did not handle the item.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflates the radio options menu, then drops the items this screen does not use.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // delete Share item if not allowed
        if (shareMenuVisible) {
            // A visible share item is pinned to the toolbar with its own icon.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Share is removed when shareMenuVisible is false.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when refreshNeeded; otherwise it is removed
        // and the field nulled so the spinner calls do nothing.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts an animation requested before the menu existed.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its own items, given the inflater.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and starts its current index, or 0 with no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is pointed at this playlist even when it was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // An index of -1 is passed through when the playlist has no current track.
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Radio", "Play", "Radio83186");
                }
            } else if (id == R.id.pause) {
                // Pause, like stop, is sent as a service intent when bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop is sent to the service if bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous goes through the service only for this playlist; otherwise the local
                // current index moves back and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves only the highlighted row; nothing plays.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule, with a MANUAL advance reason for the local list.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL marks a user step rather than an automatic advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and shows a toast
                // for the new one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK, to ALL_TRACKS, back to OFF, with a toast for each step.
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
}
