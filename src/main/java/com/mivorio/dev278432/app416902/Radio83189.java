/*
 * Shows a radio playlist in a RecyclerView and drives an AudioService for playback and an
 * AudioCacheService for downloads. Both services are bound in onStart and released in onStop,
 * along with three local broadcast receivers. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Radio83189_PlaylistManager, which returns it
 * through a static holder plus a broadcast. Playback broadcasts update the title, time and buttons
 * only while the service's playlist is this screen's one. Context menu groups, keyed by playlist
 * position, start track info lookups, downloads, playback changes and a permission flow for
 * setting sounds.
 */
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
 * Listens to its own play, pause, stop, previous, next, shuffle and repeat controls, and to row
 * clicks and row context menus from PlaylistAdapter2, which is given this activity as both
 * listeners in refreshPlaylistView.
 */
public class Radio83189 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

  private static boolean firstLaunch = true;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the key
   * "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // Player control buttons
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;

  /**
   * Holds the context menu group (1, 2 or 3) of a sound request while permission prompts are
   * pending; -1 means nothing is pending. It doubles as the permission request code, and
   * onRequestPermissionsResult maps it to sound types 1, 2 and 4.
   */
  private int pendingRingtoneType = -1;
  /**
   * Playlist index of the row whose sound request is waiting on permission, or -1 when none;
   * cleared together with pendingRingtoneType on every cancel, denial or completion path.
   */
  private int pendingItemPosition = -1;

  private CacheListener pendingTaskHolder;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop, so a pass still running cannot touch the adapter after the
   * screen stops.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Default only; onStart replaces it with the stored preference each time the screen starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Created lazily by showToast and then reused, so a quick series of shuffle or repeat messages
   * replaces the text of one toast instead of queuing several.
   */
  private Toast toast = null;

  /**
   * Registered in onStart and unregistered in onStop for the two result actions of the
   * sound-setting service started by setItemAsSound.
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
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Applies playback broadcasts from the audio service to the controls and the list. It is
   * registered only between onStart and onStop, so nothing here runs while the screen is stopped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The service may be playing a playlist from another screen; its broadcasts are ignored here
      // so they don't move this screen's seek bar, time or buttons.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
        String stateAsString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
        intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
        // valueOf needs the exact enum name: an unknown name throws IllegalArgumentException, and
        // a missing extra throws NullPointerException.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
        switch (state) {
          // A new track is starting: pull its title from the service, show the pause button, start
          // the blinking time and reset the seek bar and time to the beginning.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (timeBlinker != null && currentTimeView != null) {
              timeBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // onStop drops the seek bar reference, so it is looked up again before resetting it.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (timeBlinker != null && currentTimeView != null) {
              timeBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Clears a leftover song title, but keeps the "no track" text if that is what is
            // already shown.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // updateNowPlaying also posts the progress updater, which keeps advancing the time
            // once a second while playing.
            updateNowPlaying();
            updatePlayPauseButtons(true);
            if (timeBlinker != null && currentTimeView != null) {
              timeBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // Pausing freezes the blinker; the time view is left in whatever visibility the last
            // blink gave it.
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.stop();
            }
            break;
          default:
            break;
        }

        // Every state change redraws all rows so their play and pause indicators follow the
        // service. recyclerView is assumed set, as onCreate does without a null check.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position goes straight into the seek bar and through TimeFormatter into the
        // time label; it falls back to 0 when the extra is absent.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
        // An empty or missing title becomes the "no track" text. A real title that arrives while
        // the service is stopped is blanked, unless the label still shows "no track". For example,
        // with state Stopped and statusText "Song A", an incoming "Song B" is shown as "".
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }
        setTrackTitle(title);
      } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title slot; a broadcast without a message leaves the title
        // unchanged.
        String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Applies the results of the playlist manager's load, expand and error broadcasts to this screen
   * and, when it shares the playlist, to the audio service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the old playlist.
        // It is true when the service has no playlist yet and false when the service is not bound.
        boolean isSameAsCurrent =
            audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
        // Loaded playlists always start with repeat off, while shuffle comes from getShuffleMode
        // (stored preference first).
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager passes the playlist through this static holder rather than in the intent; a
        // null holder leaves the current playlist untouched.
        Playlist freshPlaylist = Radio83189_PlaylistManager.getCurrentPlaylist();
        if (freshPlaylist != null) {
          playlist = freshPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // combinePlaylists runs before the view refresh and the save, so the current index and
          // playback state taken from the service are already in the playlist that gets shown and
          // written.
          combinePlaylists(playlist);
          refreshPlaylistView();
          // Only the load path saves here; the expand path skips it because expandPlaylist asks
          // the manager to save after expanding.
          savePlaylist();
          if (isSameAsCurrent) {
            audioService.setPlaylist(playlist);
            // Same player type value 3 that this screen puts in its start and play intents.
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Stop the 'blinking'.
            if (timeBlinker != null) {
              timeBlinker.stop();
            }
          }
        }
      } else if ("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays; the
        // spinner shown by expandPlaylist stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // error arrives.
        expandPlaylist();
      } else if ("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSameAsCurrent =
            audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist freshPlaylist = Radio83189_PlaylistManager.getCurrentPlaylist();
        if (freshPlaylist != null) {
          playlist = freshPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          combinePlaylists(playlist);
          refreshPlaylistView();

          if (isSameAsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner is hidden even when the holder was empty, so a failed expansion does not
        // leave it spinning.
        hideRefreshSpinner();
      } else if ("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusAsString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
        if (statusAsString != null) {
          // Only ERROR_EXPANDING hides the spinner; other statuses leave the screen as it is. An
          // unknown status name makes valueOf throw IllegalArgumentException.
          PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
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
  private PlaylistManagerReceiver playlistManagerReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Cached view references, looked up lazily; onStop nulls seekBar and trackTitleView so the next
   * start finds them again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * True when the playlist comes from the manager instead of straight from the arrays; it decides
   * whether onStop saves and onRestart reloads, and survives recreation through the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Last text given to setTrackTitle, kept even if the view is missing; it is compared against the
   * "no track" text and restored after recreation.
   */
  private String statusText;
  /**
   * A no-argument Handler binds to the looper of the thread that constructs the activity, the main
   * thread, so callbacks from lookup tasks can post their UI work here.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Background pass that reconciles cache records with files on disk and with the service's
   * playback state, returning whether anything changed. The activity field must be set before
   * execute, since doInBackground dereferences it without a check.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio83189 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean dataChanged = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Queued downloads are requested only when NetworkState reports a connection.
        boolean mobileEnabled = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in for the current one.
          // No row's state is then driven from the service, because the later checks also require
          // samePlaylist.
          AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int nItems = activity.playlist.size();
          for (int i = 0; i < nItems; ++i) {
            // Checked before each item, so cancel(true) from onStop ends the pass between items
            // rather than after the whole list.
            if (isCancelled()) {
              break;
            }
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              boolean sameTrack = playlistItem.isSameAs(currentItem);
              if (activity.audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A complete mark stays only while the file still exists on disk.
                if (cacheItem.complete) {
                  if (!activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, false);
                    dataChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued item is handed to the download service only when it is downloadable and
                // not a live stream, since a stream has no end to download.
                if (mobileEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(playlistItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!samePlaylist || !sameTrack) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    dataChanged = true;
                  }
                }
              }
              // For the service's current track, the record follows the player: STREAMING or
              // PLAYING while playing, PAUSED when paused. Any other player state leaves the
              // record as it was.
              if (samePlaylist && sameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  dataChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        } else {
          // Without a bound player, only the disk checks run; playback states are left alone.
          int nItems = activity.playlist.size();
          for (int i = 0; i < nItems; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              if (activity.audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.complete) {
                  if (!activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, false);
                    dataChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {

      }
      // The primitive is autoboxed to Boolean, which onPostExecute unboxes.
      return dataChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean dataChanged = (Boolean) result;
      // A cancelled task skips the refresh, and the adapter is redrawn only when the pass changed
      // a record.
      if (!isCancelled() && dataChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Updates the seek bar and time once, then reposts itself one second later for as long as the
   * service is playing. A stopped or paused service ends the loop until updateNowPlaying starts it
   * again. A position of -1 shows 0:00.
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
            // A position of -1 shows 0:00; the seek bar clamps the negative progress to its
            // minimum of 0.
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
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks the time view up on first use and silently skips the update when the layout has no such
   * view.
   */
  private void setTimeText(String timeDisplay) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeDisplay);
    }
  }

  /**
   * statusText is set before the view lookup so it stays right for saving and comparisons even if
   * the view is missing.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The playlist goes into the manager's static holder before the service is started, because the
   * SAVE intent carries only the file name, not the playlist.
   */
  private void savePlaylist() {
    Intent saveIntent =
        new Intent("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.action.SAVE", null, this,
            Radio83189_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83189_playlist.json");
    Radio83189_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * maxAgeMillis is passed to the manager with the LOAD action; callers use 86400000 ms (24 hours)
   * or 0.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent loadIntent =
        new Intent("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.action.LOAD", null, this,
            Radio83189_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83189_playlist.json");
    loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Marks the track as current in this playlist, gives the service this playlist and sends a play
   * intent with the index. It does nothing when the adapter has no item there or the service was
   * never bound.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
    AudioItem clickedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
    // Auto-play is turned off before the play intent so the explicit index is what the service
    // starts.
    if (clickedItem != null && audioService != null) {
      // Tell the audioService which playlist is about to be played.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent audioIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // Tell the audioService the track no. to play.
      audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
      startService(audioIntent);
      // Dropping the title view makes the next updateNowPlaying fetch the new track's title from
      // the service, since that method only sets the title when the reference is null.
      trackTitleView = null;
      // After onStop the service reference remains but the binding is gone, so the play intent
      // also re-binds. onServiceConnected then refreshes the display in place of updateNowPlaying.
      if (!serviceConnected) {
        serviceBinding = true;
        bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio83189");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio83189_activity_title);

    // The controls stub is inflated with the radio layout; if nothing comes back, the stub is
    // hidden so it takes no space.
    ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
    if (music_controls != null) {
      music_controls.setLayoutResource(R.layout.radio_controls);
      music_controls.setInflatedId(View.NO_ID);
      View result = music_controls.inflate();
      if (result == null) {
        music_controls.setVisibility(View.GONE);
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

    // The layout must contain this RecyclerView; many later methods use recyclerView without a
    // null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (toolbarThemeRes == -1) {
      toolbarThemeRes = AppLabels.getLabelId(this);
    }

    // Local copies of the restored track info flags choose the load age at the loadPlaylistFile
    // call below.
    boolean showingTrackInfo = false;
    boolean gettingTrackInfo = false;
    // Restores the keys written by onSaveInstanceState; each key name must match its put
    // counterpart exactly.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A non-null item means a lookup was in progress when the activity was recreated.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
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
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean restarted = false;
    Intent intent = getIntent();
    if (intent != null) {
      // A track to auto-play is read only on a fresh launch; after recreation it is -1, so
      // rotating does not restart playback.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      restarted = intent.getBooleanExtra("fromNotification", false);
    }
    // Default auto-play of the first track happens only on a fresh launch that did not come from
    // the notification.
    shouldAutoPlay = (savedInstanceState == null && !restarted);
    // When the manager is idle, an expandable playlist is loaded from its saved file, with the
    // refresh action shown. Otherwise the playlist is built synchronously from the resource arrays
    // and shown at once.
    if (!Radio83189_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this, R.array.Radio83189_track_types, R.array.Radio83189_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A cached file up to 24 hours old is accepted normally, but 0 is passed while track info
        // is shown or being fetched.
        loadPlaylistFile((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83189/radio_playlist_22";
        Playlist.PlaylistExpander resourceExpander =
            expander.addTracks(
                this,
                R.array.Radio83189_track_files,
                R.array.Radio83189_track_titles,
                R.array.Radio83189_track_descriptions,
                R.array.Radio83189_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, its broadcast will deliver the playlist. Only a fresh launch
      // recomputes the flags, and after recreation the restored values are kept.
      if (savedInstanceState == null) {
        needRefreshAction =
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Radio83189_track_types,
                    R.array.Radio83189_track_files);
      }
      if (Radio83189_PlaylistManager.isExpanding(this)) {
        // If the menu is not built yet, showRefreshSpinner records the request in
        // progressStartPending for onCreateOptionsMenu.
        showRefreshSpinner();
      }
    }
    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    // Get the current rotation angle.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the primary color from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Binds the player with a START intent unless a bind is already active or pending.
    // serviceBinding blocks a second bind between bindService and onServiceConnected.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceConnected && !serviceBinding) {
      serviceBinding = true;
      Intent audioIntent =
          new Intent(
              "com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
      // Tell the audioService who wants to use it.
      audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
      bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
    }
    // cacheBound is set only once the connection callback runs.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // For receiving broadcasts from the service.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Before the player is connected this does nothing; onServiceConnected calls it again.
    updateNowPlaying();
  } // onStart

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then releases
   * the sync task, both bindings and all receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio83189_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // serviceBinding is cleared here too, so the next onStart can bind again.
    if (serviceConnected) {
      unbindService(playerConnection);
      serviceConnected = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping these references makes the next start look the views up again and lets
    // updateNowPlaying restore the title from the service.
    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();
  }

  @Override
  public void onDestroy() {
    // A lookup still running is cancelled, so its callback has no pending task left to report to.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    // Callbacks that arrive after destroy find no service.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item being looked up is saved only while a lookup is pending; onCreate treats its
    // presence as "lookup in progress".
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // last stored offset is saved.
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
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is saved on every pause so restoreScrollPosition can return to it.
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * For expandable playlists, refreshes from the manager's last status: EXPANDED expands again
   * from the resources, SAVED reloads a file up to 24 hours old, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio83189_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }

  /**
   * Item whose details are being fetched for the progress dialog; set before showDialog(3) and
   * cleared when the lookup ends or is cancelled.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * volatile makes a write on one thread visible to reads on another; isDifferentFromLastBad
   * compares item URIs against it.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Managed dialogs: id 2 is the track info view and id 3 the progress dialog for a lookup. Each
   * is created once and then cached until removeDialog, and onPrepareDialog runs before every
   * showing.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case 2:
        {
          LayoutInflater factory = LayoutInflater.from(this);
          // Kept so onPrepareDialog can fill its fields and onSaveInstanceState can read its
          // scroll offset.
          trackInfoView = factory.inflate(R.layout.audio_track_info, null);
          result =
              new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, 
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Both ways of closing the dialog clear the flag, so a recreated
                          // activity does not bring it back.
                          showingTrackInfo = false;
                        }
                      })
                  .setOnCancelListener(
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                        }
                      })
                  .create();
        }
        break;
      case 3:
        {
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          dialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                  // next showDialog(3) rebuilds it and onPrepareDialog starts a fresh lookup.
                  if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    trackInfoItem = null;
                    removeDialog(3);
                  }
                }
              });
          result = dialog;
        }
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  // Shows the track info built from the item alone when its asset could not be opened.
  protected static class TrackInfoFallback implements Runnable {
    private Radio83189 activity;
    private AudioItem item;

    public TrackInfoFallback(Radio83189 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void run() {
      if (activity != null && item != null) {
        activity.showTrackInfo(item, StreamMetadata.empty());
      }
    }
  }

  /**
   * Removes the progress dialog from a posted runnable, so the removal runs after onPrepareDialog
   * has returned.
   */
  protected static class DismissRunnable implements Runnable {
    private Radio83189 activity;

    public DismissRunnable(Radio83189 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      if (activity != null) {
        activity.removeDialog(3);
      }
    }
  }

  /**
   * May be called from a lookup task's callback; the task fields are cleared at once and the
   * dialog work is posted to the main thread. The progress dialog is replaced by a freshly
   * prepared info dialog.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              String shoutcastText = "";
              // Compared by identity with the empty metadata, so the empty value yields only the
              // item title and an empty stream section, which onPrepareDialog then hides.
              if (info != null && info != StreamMetadata.empty()) {
                String crlf = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                // A non-empty song title is appended after a blank line, for example "Station" +
                // two separators + "Song".
                if (info.getSongTitle().length() > 0) {
                  trackInfoTitle += crlf + crlf + info.getSongTitle();
                }
                // Status 0 reads as offline; any other value reads as online. Each statistic line
                // follows on its own line.
                shoutcastText += getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                shoutcastText += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                shoutcastText += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                shoutcastText += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
                shoutcastText += crlf + getString(R.string.metadata_bitrate, info.bitrate);
              } else {
                trackInfoTitle = item.title;
              }
              trackInfoShoutcast = shoutcastText;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              // showDialog runs onPrepareDialog, which copies the fields set above into the dialog
              // views.
              showDialog(2);
              isDifferentFromLastBad(item.uri);
            }
          });
    }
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
   * Receives metadata for live streams. If the stream's URI now equals lastBadHtml, the result is
   * dropped and only the item's own info is shown.
   */
  protected static class StreamInfoCallback implements StreamInfoTask.DownloadListener2 {
    private Radio83189 activity;
    private AudioItem item;

    public StreamInfoCallback(Radio83189 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata info) {
      if (activity != null) {
        if (activity.isDifferentFromLastBad(item.uri)) {
          activity.showTrackInfo(item, info);
        } else {
          activity.showTrackInfo(item, StreamMetadata.empty());
        }
      }
    }
  }

  /**
   * Receives metadata from the asset and remote lookups for non-live items and shows it as
   * delivered.
   */
  protected static class TrackInfoCallback implements TrackInfoTask.Listener {
    private Radio83189 activity;
    private AudioItem item;

    public TrackInfoCallback(Radio83189 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata info) {
      if (activity != null) {
        activity.showTrackInfo(item, info);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Preference first, then the current playlist, then the service, then SEQUENTIAL. For example,
   * with no stored mode, no playlist and no service, it gives SEQUENTIAL. A stored name that is
   * not an enum constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(storedMode);
    }
    if (mode == null) {
      // Get the shuffle mode preference from the current playlist or from the service.
      if (playlist != null) {
        // Returns whatever the playlist holds, which may itself be null.
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set whenever the activity is retained across a configuration change and cleared again in
    // onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Fills the info dialog from the trackInfo fields before each showing, or starts the metadata
   * lookup that the progress dialog waits on.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // An empty or missing title shows the "no title" text rather than a blank line.
            titleView.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }
          View artistHeadView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section's heading, divider and text are shown or hidden together, and only a
          // non-empty value is shown; the same pattern repeats for album, year, stream info and
          // description.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadView != null) artistHeadView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadView != null) artistHeadView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          View albumHeadView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadView != null) albumHeadView.setVisibility(View.VISIBLE);
            if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadView != null) albumHeadView.setVisibility(View.GONE);
            if (albumLineView != null) albumLineView.setVisibility(View.GONE);
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          View yearHeadView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadView != null) yearHeadView.setVisibility(View.VISIBLE);
            if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadView != null) yearHeadView.setVisibility(View.GONE);
            if (yearLineView != null) yearLineView.setVisibility(View.GONE);
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeadView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadView != null) shoutcastHeadView.setVisibility(View.VISIBLE);
            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadView != null) shoutcastHeadView.setVisibility(View.GONE);
            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          View descriptionHeadView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadView != null) descriptionHeadView.setVisibility(View.VISIBLE);
            if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog has laid out the description;
                // scrolling earlier would be clamped against an unmeasured height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadView != null) descriptionHeadView.setVisibility(View.GONE);
            if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // A live stream whose URI equals lastBadHtml skips the network lookup and shows only the
        // item's info. Other live streams query stream metadata, and other items go through the
        // asset or remote lookup.
        AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isDifferentFromLastBad(item.uri)) {
              trackInfoItem = item;
              StreamInfoCallback callback = new StreamInfoCallback(Radio83189.this, item);
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoCallback callback = new TrackInfoCallback(Radio83189.this, item);
            // Assets are opened relative to the playlist folder when it is set, for example folder
            // "music" and uri "a.mp3" become "music/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String location = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  location = folder + "/" + location;
                }
                task.execute(getAssets().openFd(location));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoFallback(this, item));
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // With no item to look up, the progress dialog is removed by a posted runnable instead
          // of being left open.
          if (handler != null) {
            handler.post(new DismissRunnable(this));
          }
        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is promoted to the action bar with a share icon when shareInActionBar is set,
    // and otherwise removed.
    if (shareInActionBar) {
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

    // The refresh item stays only for expandable playlists; a spinner requested before the menu
    // existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater and a true flag to the base class's three-argument overload.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  private MenuItem refreshMenuItem;

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.share:
        {
          // Share text comes first from the active service ("listening to" the title, plus the URI
          // for remote items), then from the playlist's current item, and finally from the app
          // label.
          String shareText = "";
          if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            // The "no track" placeholder is never shared as a title.
            if (title != null
                && title.length() > 0
                && !title.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && (currentItem.isRemote())) {
              if (shareText.length() > 0) {
                shareText += " ";
              }
              shareText += currentItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildListeningText(playlist.getCurrentItem());
          }
          if (shareText.length() == 0) {
            shareText =
                getString(
                    R.string.listening_to,
                    AppLabels.getLabel(this, toolbarThemeRes));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(intent);
          handled = true;
        }
        break;
      case R.id.refresh:
        // The scroll position is saved before the list is replaced by the expansion.
        saveScrollPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio83189");
        handled = true;
        break;
      // The shuffle cases leave handled false, so the base class also sees these items.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat changes need a playlist; without one the item falls through to the base class.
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
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        // This item only shows a message; it does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    // Anything not handled here goes to the base class.
    return (handled || super.onOptionsItemSelected(item));
  } // onOptionsItemSelected

  /**
   * -1 until onCreate resolves it with AppLabels.getLabelId; it also selects the label used in
   * share text fallbacks.
   */
  int toolbarThemeRes = -1;
  private int toolbarColor;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    // A toolbar color of -1 is ignored; a real color is also painted behind the control panel.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlPanel != null) {
        controlPanel.setBackgroundColor(this.toolbarColor);
      }
    }
    // A content color of -1 makes applyThemeColors take the theme's primary color instead.
    applyThemeColors(contentColor);
  }

  /**
   * Resolves the primary color from the argument or the toolbar theme and tints play, pause, stop,
   * the title and the time with it. With -1 and no toolbar theme, the previous primary color is
   * kept.
   */
  private void applyThemeColors(int baseColor) {
    if (baseColor == -1) {
      int chosenToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (chosenToolbarTheme != 0) {
        Context themeRes = ThemeUtils.getThemedContext(this, chosenToolbarTheme);
        baseColor = ThemeUtils.getPrimaryColor(themeRes);
        primaryColor = baseColor;
      }
    } else {
      primaryColor = baseColor;
    }
    // Without a toolbar theme the secondary color just mirrors the primary.
    secondaryColor = primaryColor;
    int chosenToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (chosenToolbarTheme != 0) {
      Context themeRes = ThemeUtils.getThemedContext(this, chosenToolbarTheme);
      secondaryColor = ThemeUtils.getSecondaryColor(themeRes, primaryColor);
    }
    // Apply the theme colors to content elements as needed
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  } // applyThemeColors

  @Override
  public String[] getParentClassNamesArray() {
    String[] parentClassesArray =
        getResources().getStringArray(R.array.activity_000_classes);
    return parentClassesArray;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio83189_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * The item id is the playlist position given to menu.add in onCreateItemContextMenu, and the
   * group id picks the action. Groups 1, 2 and 3 set sounds, 4 shares, 6 shows info, and 11 to 19
   * control downloads and playback. An id of -1 and unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    int menuItemIndex = item.getItemId();
    if (menuItemIndex != -1) {
      int groupId = item.getGroupId();
      if (groupId == 1) {
        if (ringtoneEnabled) {
          // Writing system settings is checked first; without it the request is parked and the
          // user is sent to the settings screen before the storage permission step.
          if (canWriteSettings()) {
            applySoundWithPermission(1, menuItemIndex);
          } else {
            requestWriteSettingsPermission(1, menuItemIndex);
          }
        }
      } else if (groupId == 2) {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            applySoundWithPermission(2, menuItemIndex);
          } else {
            requestWriteSettingsPermission(2, menuItemIndex);
          }
        }
      } else if (groupId == 3) {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            applySoundWithPermission(3, menuItemIndex);
          } else {
            requestWriteSettingsPermission(3, menuItemIndex);
          }
        }
      } else if (groupId == 6) {
        // Storing the item and showing dialog 3 is all that is needed: onPrepareDialog reads
        // trackInfoItem and starts the lookup.
        AudioItem menuItem = (playlist != null) ? playlist.getItem(menuItemIndex) : null;
        if (menuItem != null) {
          trackInfoItem = menuItem;
          showDialog(3);
        }
      } else if (groupId == 4) {
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem menuItem = playlist.getItem(menuItemIndex);
            if (menuItem != null) {
              String listeningText = buildListeningText(menuItem);
              if (listeningText.length() == 0) {
                listeningText =
                    getString(
                        R.string.listening_to,
                        AppLabels.getLabel(this, toolbarThemeRes));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
      } else if (groupId == 11) {
        // Download the track and play it once downloaded
        AudioItem track = (playlist != null) ? playlist.getItem(menuItemIndex) : null;
        // Downloads the track and plays it when done. The play intent carries the index, player
        // type, playlist id, manager key prefix, an optional title, and a pending intent that
        // reloads the saved playlist.
        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
          // Two separate codes from RequestCodes.next keep the two PendingIntents distinct, since
          // PendingIntents whose intents differ only in extras would otherwise match and be
          // reused.
          int pendingId = RequestCodes.next();
          Playlist trackPlaylist = this.playlist;
          String title = track.title;
          Intent autoPlay =
              new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this,
                  AudioService.class);
          autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", menuItemIndex);
          autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
          if (trackPlaylist != null) {
            autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", trackPlaylist.id);
          }
          autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
              Radio83189_PlaylistManager.getKeyPrefix());
          if (title != null && !title.isEmpty()) {
            autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
          }
          Intent loadIntent =
              Radio83189_PlaylistManager.createLoadIntent(this, "Radio83189_playlist.json");
          autoPlay.putExtra(
              "com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingPlay = PendingIntent.getService(this, pendingId, autoPlay, 0);
          if (pendingPlay != null) {
            // The bound cache service is used directly; if it is not bound, the same request goes
            // out as a DOWNLOAD intent with the autoplay extras.
            if (audioCacheService != null) {
              audioCacheService.download(track.uri, false, true, pendingPlay);
            } else {
              Intent downloadIntent =
                  new Intent(
                      "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(downloadIntent);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83189");
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if (groupId == 12) {
        // Download the track
        AudioItem track = (playlist != null) ? playlist.getItem(menuItemIndex) : null;
        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
          // A plain download without autoplay, again through the bound service when available or a
          // DOWNLOAD intent otherwise.
          if (audioCacheService != null) {
            audioCacheService.requestDownload(track.uri);
          } else {
            Intent downloadIntent =
                new Intent(
                    "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      } else if (groupId == 13) {
        // Cancel the download
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(menuItemIndex);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
      } else if (groupId == 14 || groupId == 15) {
        playTrack(menuItemIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83189");
      } else if (groupId == 16) {
        // Pause the track
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent pauseIntent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (groupId == 17) {
        // Stop the track
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent stopIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (groupId == 18) {
        // Reset the track position
        if (audioService != null && playlist != null) {
          boolean dataChanged = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
            }
            dataChanged = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
            dataChanged = true;
          }
          if (dataChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if (groupId == 19) {
        // Delete the downloaded file
        AudioItem track = (playlist != null) ? playlist.getItem(menuItemIndex) : null;
        if (track != null) {
          // Deletion goes through the bound cache service, or a DELETE intent when it is not
          // bound.
          if (audioCacheService != null) {
            audioCacheService.deleteDownload(track.uri);
          } else {
            Intent deleteIntent =
                new Intent(
                    "com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", track.uri);
            startService(deleteIntent);
          }
        }
      } else {
        result = super.onContextItemSelected(item);
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  } // onContextItemSelected

  /**
   * Builds the row menu, using the position as each item's id so onContextItemSelected can look
   * the track up again. An invalid position leaves the menu empty.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, final int contextPosition) {
    if (playlist != null && playlist.isValidIndex(contextPosition)) {
      AudioItem contextItem = playlist.getItem(contextPosition);
      if (contextItem != null) {
        menu.setHeaderTitle(contextItem.title);
        menu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);

      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone option is offered only when the device has telephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * True only when the service is bound, a playlist exists and the service's playlist is the same
   * one by isSameAs.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Applies the mode to the service and to this playlist, and commits it to preferences
   * synchronously; a non-empty feedback text is also shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String feedback) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (feedback != null && feedback.length() > 0) {
      showToast(feedback);
    }
  }

  /**
   * Updates both this playlist and the service's playlist, then stores the mode under the key that
   * getShuffleMode reads first.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String feedback) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = newMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if (feedback != null && feedback.length() > 0) {
      showToast(feedback);
    }
  }

  /**
   * Remembers a spinner request made before the refresh menu item existed; saved across recreation
   * and consumed by onCreateOptionsMenu.
   */
  private boolean progressStartPending;
  /**
   * Decides whether the refresh item is kept in the menu; set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;

  /**
   * Expands the refresh item's action view when the item exists; otherwise defers the request to
   * onCreateOptionsMenu.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }

  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  private boolean shouldAutoPlay;
  private int autoPlayTrack = -1;

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsPermission. The permission is checked again, because the result code is
   * not used; when granted, the parked request continues to the storage step, and otherwise it is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent extras) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
          applySoundWithPermission(pendingRingtoneType, pendingItemPosition);
        }
      } else {
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, extras);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    // The request code is the menu group saved earlier; groups 1, 2 and 3 map to sound types 1, 2
    // and 4. After any result the pending request is cleared.
    switch (requestCode) {
      case 1:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setItemAsSound(pendingItemPosition, 1);
          }
          break;
        }
      case 2:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setItemAsSound(pendingItemPosition, 2);
          }
          break;
        }
      case 3:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setItemAsSound(pendingItemPosition, 4);
          }
          break;
        }
      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
        }
    }

    pendingRingtoneType = -1;
    pendingItemPosition = -1;
  }

  /**
   * Second permission step after write settings: needs write access to external storage. A
   * rationale dialog may come first, and its positive button requests the permission with the
   * group as request code. When already granted, the sound is set at once with group 3 mapped to
   * type 4.
   */
  private void applySoundWithPermission(int requestType, int itemPosition) {
    pendingRingtoneType = requestType;
    pendingItemPosition = itemPosition;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    {
                      pendingRingtoneType = -1;
                      pendingItemPosition = -1;
                      return;
                    }
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Radio83189.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                    return;
                  default:
                    {
                      //  DialogInterface.BUTTON_NEUTRAL
                      pendingRingtoneType = -1;
                      pendingItemPosition = -1;
                      return;
                    }
                }
              } // onClick
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // Permission must already be available, so go right to setting the sound.
      switch (requestType) {
        case 1:
          setItemAsSound(itemPosition, 1);
          break;
        case 2:
          setItemAsSound(itemPosition, 2);
          break;
        case 3:
          setItemAsSound(itemPosition, 4);
          break;
        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingItemPosition = -1;
    }
  } // applySoundWithPermission

  /**
   * Starts SetRingtoneService with the item, the playlist folder and the sound type after checking
   * storage, playlist and index. Live streams are refused, and a ringtone (type 1) is refused on a
   * device without telephony.
   */
  private void setItemAsSound(int itemPosition, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem playlistItem = playlist.isValidIndex(itemPosition)
          ? playlist.getItem(itemPosition)
          : null;
        if (playlistItem != null) {
          if (playlistItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
            return;
          }
          if (hasTelephony() || ringtoneType != 1) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", playlistItem);
            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          } else {
            // There is no point in setting a ringtone when the user lacks telephony.
            Toast.makeText(
                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG)
          .show();
    }
  } // setItemAsSound

  /**
   * Maps sound types to names: 1 is the ringtone, 2 the notification sound and 4 the alarm sound.
   * Any other value throws IllegalArgumentException, which is why callers turn group 3 into type 4
   * before getting here.
   */
  private String getSoundTypeName(int ringtoneType) {
    int nameRes;
    if (ringtoneType != 4) {
      switch (ringtoneType) {
        case 1:
          nameRes = R.string.ringtone;
          break;
        case 2:
          nameRes = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareInActionBar = true;

  /**
   * Yields "radio_event".
   */
  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Stores the first fully visible row, falling back to 0 when there is none, for example on an
   * empty list. It also stores the playlist's playback state and current index, and commits
   * synchronously.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Refreshes the title, time and buttons only when the service plays this playlist. The title is
   * fetched only after its view reference was dropped, so a title set by a broadcast is not
   * overwritten. While playing, the one-second progress loop is started.
   */
  private void updateNowPlaying() {
    if (audioService != null) {
      if (isPlayingCurrentPlaylist()) {
        if (audioService.isActive()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying() && currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        } else {
          // An inactive service shows 0:00 but still passes through to the button update below.
          setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        // Play hands the service this playlist and its current index, or 0 when there is no
        // playlist.
        if (audioService != null) {
          // Tell the audioService which playlist is about to be played.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
          startService(intent);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio83189");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service when it plays this playlist; otherwise they only
        // move this playlist's current index and redraw the rows.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent =
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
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
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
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
        // Toggles between the two shuffle modes, using getShuffleMode so a stored preference
        // counts as the current mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a null mode is treated as
        // OFF.
        Playlist.RepeatMode repeatMode =
            (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode
                : Playlist.RepeatMode.OFF;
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
  } // onClick

  /**
   * Private preferences file holding the shuffle and repeat modes.
   */
  private SharedPreferences getAudioPreferences() {
    SharedPreferences result = getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    return result;
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Before API 23 there is no runtime check for writing system settings, so it reports true.
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Parks the request and explains the need in a dialog. OK opens the system write-settings screen
   * for this package, and the return is handled in onActivityResult under code 50; Cancel, a
   * neutral choice or dismissal clear the parked request.
   */
  private void requestWriteSettingsPermission(final int requestType, final int itemPosition) {
    pendingRingtoneType = requestType;
    pendingItemPosition = itemPosition;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int choice) {
            switch (choice) {
              case DialogInterface.BUTTON_NEGATIVE:
                {
                  pendingRingtoneType = -1;
                  pendingItemPosition = -1;
                  return;
                }
              case DialogInterface.BUTTON_POSITIVE:
                {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                  startActivityForResult(intent, 50);
                  return;
                }
              default:
                {
                  //  DialogInterface.BUTTON_NEUTRAL
                  pendingRingtoneType = -1;
                  pendingItemPosition = -1;
                  return;
                }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
          }
        });
  }

  /**
   * The same listener serves both buttons, so callers switch on the button id.
   */
  private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener callback,
      DialogInterface.OnCancelListener cancelCallback) {
    // Inform the user that permission enablement is needed.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, callback)
        .setNegativeButton(android.R.string.cancel, callback)
        .setOnCancelListener(cancelCallback)
        .create()
        .show();
  }

  /**
   * Shows either play or pause, never both. For example, streamStarted true while the service
   * plays another screen's playlist still shows play, because the button state also requires
   * isPlayingCurrentPlaylist.
   */
  private void updatePlayPauseButtons(boolean streamStarted) {
    boolean isPlaying = streamStarted && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position. It then tries a pending auto-play once both the playlist and the
   * service exist.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter =
          new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83189);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scroll to position based on pref
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      // An explicit track wins over the default first track. Playback starts only if the service
      // is stopped, or paused on a different playlist, so a paused track from this playlist is not
      // replaced.
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (shouldAutoPlay) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      } else {
        // Nothing was pending, so the flags are left untouched.
        return;
      }
      // Once an attempt was made the flag is consumed; without a service it is kept for
      // onServiceConnected.
      shouldAutoPlay = false;
    }
  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to the top row when no position was saved.
      int firstVisiblePosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }
  }

  /**
   * Seeds the manager's holder with a playlist built from the path, modes and id, then sends the
   * four resource arrays with the file name. The manager is asked to save after expanding, and the
   * spinner runs until its expanded or error broadcast arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent =
        new Intent(
            "com.mivorio.dev278432.app416902.Radio83189.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio83189_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio83189/radio_playlist_22";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio83189_PlaylistManager.setCurrentPlaylist(expander.build());
    // Set the list of resources.
    expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio83189_track_files);
    expandIntent.putExtra(
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio83189_track_titles);
    expandIntent.putExtra(
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio83189_track_descriptions);
    expandIntent.putExtra(
        "com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio83189_track_types);
    expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83189_playlist.json");
    expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // Start the expander
    startService(expandIntent);
    showRefreshSpinner();
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track.
  private void combinePlaylists(Playlist freshPlaylist) {
    // Both call sites set playlist to freshPlaylist first, so the isEqualTo check compares the
    // service's playlist with the fresh one.
    if (audioService != null && freshPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playing some other playlist keeps it untouched.
          if (!servicePlaylist.isSameAs(freshPlaylist)) {
            return;
          }
          // The service's index is kept if it still points at the service's current item.
          // Otherwise the item is searched in the fresh list, first as an item and then by URI.
          // For example, index -1 with the current item's URI at fresh position 5 gives index 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = freshPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = freshPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is not found (-1) leaves the fresh playlist's own current index.
          if (freshPlaylist.isValidIndex(index)) {
            freshPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied even when the playlists are equal.
        freshPlaylist.playbackState = audioService.getState();
      }
      // Even when the service had no playlist, it is given the fresh one.
      audioService.setPlaylist(freshPlaylist);
      audioService.playerType = 3;
    }
  }

  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
          // The service instance is read through the binder's serviceRef.
          audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          serviceConnected = true;

          updateNowPlaying();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Stop the 'blinking'.
            if (timeBlinker != null) {
              timeBlinker.stop();
            }
          }

          // If the service already holds a non-empty playlist with this identity, that instance is
          // adopted so both sides share it. If it holds none or an empty one, this screen's
          // playlist is handed over.
          if (playlist != null && audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
              if (playlist.isSameAs(audioServicePlaylist)) {
                playlist = audioServicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(audioServicePlaylist);
                }
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
            }

            // Same auto-play rule as refreshPlaylistView, applied here when the playlist was ready
            // before the service connected; an explicit track is consumed together with the
            // default.
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean canStart = audioService.isStopped()
                || (audioService.isPaused() && !isSamePlaylist);
            if (autoPlayTrack >= 0) {
              if (canStart) {
                playTrack(autoPlayTrack);
              }
              autoPlayTrack = -1;
              shouldAutoPlay = false;
              return;
            }
            if (shouldAutoPlay) {
              if (canStart) {
                playTrack(0);
              }
              shouldAutoPlay = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          serviceConnected = false;
        }

      }; // playerConnection

  private boolean timeBlinkState = false;
  /**
   * Each run flips the time label between visible and invisible; the receiver starts it for
   * preparing, playing and stopped states and stops it on pause.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(
      new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            if (timeBlinkState) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkState = !timeBlinkState;
          }
        }
      });

  private ServiceConnection cacheConnection =
      new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
          // switchFile and mergeAndDelete are called in this order on every connect, before any
          // other use of the cache service.
          audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          cacheBound = true;
          audioCacheService.switchFile("audio_cache.dat");
          audioCacheService.mergeAndDelete("Radio83189_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          // pendingTaskHolder is cleared along with the bound flag.
          pendingTaskHolder = null;
        }

      }; // cacheConnection

  private void showToast(String message) {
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

  /**
   * Builds the text "listening to" a track: the title plus whichever of artist, album and year are
   * non-empty, in parentheses and separated by commas. A remote item adds its URI, and a missing
   * title falls back to the URI. For example, "Song", "A" and "1999" give "Song (A, 1999)".
   */
  private String buildListeningText(final AudioItem menuItem) {
    String message = "";
    if (menuItem != null) {
      String title = menuItem.title;
      if (title != null && title.length() > 0) {
        String artist = menuItem.artist;
        String album = menuItem.album;
        String year = menuItem.year;
        boolean showArtist = (artist != null && artist.length() > 0);
        boolean showAlbum = (album != null && album.length() > 0);
        boolean showYear = (year != null && year.length() > 0);
        if (showArtist || showAlbum || showYear) {
          title += " (";
          if (showArtist) {
            title += artist;
            if (showAlbum) {
              title += ", " + album;
            }
            if (showYear) {
              title += ", " + year;
            }
          } else if (showAlbum) {
            title += album;
            if (showYear) {
              title += ", " + year;
            }
          } else if (showYear) {
            title += year;
          }
          title += ")";
        }
        message = title;
        if (menuItem.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += menuItem.uri;
        }
      } else {
        String uri = menuItem.uri;
        if (uri != null && uri.length() > 0) {
          message = menuItem.uri;
        }
      }
    }
    message = getString(R.string.listening_to, message);
    return message;
  }

  /**
   * Only a reported phone type of NONE means no telephony; if the manager is unavailable,
   * telephony is assumed.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
      int phoneType = manager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }
    return result;
  }

  // Whether the cached file for the given name exists on disk.
  private boolean hasCachedFile(String fileName) {
    // Gives false without touching the disk when the cache service is not bound or the name is
    // null or empty; the full path comes from the service.
    return audioCacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(audioCacheService.getCachedPath(fileName)).exists();
  }

  private boolean cacheBound;
  /**
   * serviceConnected is set by the connection callback; serviceBinding is set when a bind is
   * requested and cleared only in onStop, so together they prevent overlapping binds.
   */
  private boolean serviceConnected = false;
  private boolean serviceBinding = false;

  @Override
  protected void setContentView() {
    // The layout the base activity uses for this screen.
    setContentView(R.layout.audio_main);
  }

  private boolean isDifferentFromLastBad(String uri) {
    boolean result = false;
    // A null URI gives false; any other URI is different unless it equals lastBadHtml exactly. For
    // example, "a" against a stored "b" gives true.
    if (uri != null && !uri.equals(lastBadHtml)) {
      result = true;
    }
    return result;
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

}
