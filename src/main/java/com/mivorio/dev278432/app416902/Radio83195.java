/*
 * Runs a radio playlist screen that builds its track list from string-array resources and plays it
 * through a bound AudioService, with a bound AudioCacheService tracking downloads. The playlist is
 * either built directly in onCreate or requested from Radio83195_PlaylistManager, whose local
 * broadcasts replace the playlist and pass it to the audio service through syncServicePlaylist.
 * Broadcasts from the audio service drive the play and pause buttons, the title, the time text and
 * the paused blink, but only while the service plays this activity's playlist. Service bindings
 * and receivers are created in onStart and released in onStop. A requested auto-play runs from
 * whichever comes second, the service connection or the playlist view refresh.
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
 * Serves as the click listener for the control buttons and for list rows, and builds the per-row
 * context menus whose group ids onContextItemSelected later reads back.
 */
public class Radio83195 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter2.ItemClickListener,
    PlaylistAdapter2.ContextMenuListener {

  private static boolean sessionStarted = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it about the
   * "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
   * first bind and after destruction; every caller checks it first.
   */
  private AudioService audioService;
  /**
   * True between a cache connection and the matching unbind or disconnect; onStart binds the cache
   * service again only while this is false.
   */
  private boolean cacheConnected;
  /**
   * Set when the cache service connects; menu actions fall back to starting the service with an
   * intent while it is null.
   */
  private AudioCacheService audioCacheService;

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Every branch below is keyed on the action string; the five actions are the ones onStart
      // adds to this receiver's filter.
      final String action = intent.getAction();

      // Broadcasts about another playlist are dropped entirely, including errors and position
      // updates, so playback started elsewhere never changes these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
        intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
        // valueOf needs the extra to be the exact name of a PlaybackState constant; a missing
        // extra or an unknown name throws instead of falling to the default case.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing counts as playing here, so the pause button shows during buffering, while
            // the seek bar and time restart at zero for the new track.
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          case Stopped:
            // A stop resets progress and hides the pause button; the time view is also forced
            // visible in case a blink left it hidden.
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            // The no_track placeholder stays on screen after a stop; any other title is cleared.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // updateNowPlayingUi also posts progressUpdater, so the time text starts ticking again
            // once playback resumes.
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            // While paused the current time view blinks through blinkTask until a later state
            // stops it.
            startBlinking();
            break;

          default:
            break;
        }

        // Rows are rebound after every state change so the list can show which track is playing or
        // paused; recyclerView is assumed set, as onCreate does.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0; both branches update the time text, but only this
          // one moves the seek bar.
          final int seekPosition =
              intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        } else {
          final int seekPosition =
              intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String statusText =
            intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
        // An absent or empty now-playing text is shown as the no_track string rather than a blank
        // title.
        if (statusText == null || statusText.length() == 0) {
          statusText = getString(R.string.no_track);
        } else {
          // A stopped player clears the title unless it already shows "no track"
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (Radio83195.this.statusText != null && !Radio83195.this.statusText.equals(
                getString(R.string.no_track))) {
              statusText = "";
            }
          }
        }

        setTrackTitle(statusText);
      } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; an error broadcast without a message leaves the
        // title as it was.
        final String errorMessage =
            intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives the answers to LOAD, EXPAND and SAVE requests sent to Radio83195_PlaylistManager;
   * onStart registers it and onStop unregisters it.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Playing this playlist?
        boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSameAs(playlist));

        // Preserve playlist state in memory
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // The loaded playlist always gets repeat OFF, while shuffle comes from the stored
        // preference through getPlaylistShuffleMode.
        final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

        // The result travels through the manager's static current playlist, not through the
        // broadcast; when it is null nothing here changes.
        final Playlist loaded = Radio83195_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before the field is reused elsewhere, copying the service's current index and
          // playback state into the loaded playlist before the service receives it.
          syncServicePlaylist(playlist);

          // Update UI
          refreshPlaylistView();
          // Writes the playlist back through the manager so the stored JSON file matches what is
          // shown.
          savePlaylist();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          // A service already paused on this playlist keeps its blinking time display after the
          // swap.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to rebuilding the playlist from resources, which also starts
        // the refresh progress indicator.
        expandPlaylist();
      } else if ("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Playing this playlist?
        boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSameAs(playlist));

        // Preserve playlist state in memory
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

        final Playlist loaded = Radio83195_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh indicator stops even when the manager had no playlist to hand over.
        stopRefreshProgress();
      } else if ("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusString =
            intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Only ERROR_EXPANDING stops the indicator; other statuses are ignored, and a status
          // name that is not a PlaylistStatus constant makes valueOf throw.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles each playlist item's cache record with the file on disk and with the audio
   * service's playback, then refreshes the list if any record changed. doInBackground dereferences
   * the activity field, so it has to be assigned before execute is called.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio83195 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object... unused) {
      boolean changed = false;

      // The pass needs both the playlist and a bound cache service; otherwise it reports no
      // change.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Network state is sampled once per pass, so all items are judged against the same
        // online value.
        final boolean online = NetworkState.isConnected();

        if (activity.audioService != null) {
          // Items count as current only when the service plays this very playlist; otherwise
          // curAudioItem comes from AudioItem.empty().
          final boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          final AudioItem curAudioItem =
              playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int len = activity.playlist.size();
          for (int i = 0; i < len; i++) {
            // Cancellation is checked once per item, so cancel(true) from onStop ends the pass
            // between items.
            if (isCancelled()) {
              break;
            }

            final AudioItem ai = activity.playlist.getItem(i);
            if (ai == null) {
              continue;
            }

            final String uri = ai.uri;

            final boolean isCurrent = ai.isSameAs(curAudioItem);

            // Example: a record marked complete whose file was deleted becomes incomplete; a
            // DOWNLOADED record not yet complete becomes complete if its file exists, or falls
            // back to NONE if it does not.
            if (activity.audioCacheService.isInCache(uri)) {
              // Bring the cache record in line with the file actually on disk
              final CacheItem ci = activity.audioCacheService.getCacheItem(uri);
              final boolean isComplete = ci.complete;
              // A record stays complete only while its file is present.
              if (isComplete) {
                if (!activity.cacheFileExists(ci.fileName)) {
                  activity.audioCacheService.setComplete(uri, false);
                  changed = true;
                }
              } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                if (activity.cacheFileExists(ci.fileName)) {
                  activity.audioCacheService.setComplete(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // Check other states and update as needed
              final CacheItem.CacheState state = ci.state;
              // Queued items are only requested while online, and live streams or items that are
              // not downloadable stay queued.
              if (online && state == CacheItem.CacheState.QUEUED) {
                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                  activity.audioCacheService.requestDownload(ai.uri);
                }
              } else {
                // A PLAYING or STREAMING mark left on an item that is no longer the current one is
                // reset to STOPPED.
                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!playing || !isCurrent) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
            }

            // The current item's record mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused.
            if (playing && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              } else {
                // A current item that is neither playing nor paused skips the changed flag, so it
                // alone triggers no list refresh.
                continue;
              }

              changed = true;
            }
          }
        } else {
          // Without a bound audio service only the disk reconciliation runs; playback marks are
          // left as they are.
          final int len = activity.playlist.size();
          for (int i = 0; i < len; i++) {
            if (isCancelled()) {
              break;
            }

            final AudioItem ai = activity.playlist.getItem(i);
            if (ai == null) {
              continue;
            }

            final String uri = ai.uri;

            if (activity.audioCacheService.isInCache(uri)) {
              // Bring the cache record in line with the file actually on disk
              final CacheItem ci = activity.audioCacheService.getCacheItem(uri);
              final boolean isComplete = ci.complete;
              if (isComplete) {
                if (!activity.cacheFileExists(ci.fileName)) {
                  activity.audioCacheService.setComplete(uri, false);
                  changed = true;
                }
              } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                if (activity.cacheFileExists(ci.fileName)) {
                  activity.audioCacheService.setComplete(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }

                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        final AudioCacheService service = activity.audioCacheService;
      }

      // Autoboxed to Boolean, which onPostExecute unboxes.
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean does = (Boolean) result;
      // A cancelled pass, or one that changed nothing, leaves the list untouched.
      if (!isCancelled() && does && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Audio Cache Management

  private CacheSyncTask cacheTask;

  // Player Status Indicators

  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's description; it is saved with the instance state and reset
   * to 0 for each new lookup.
   */
  int trackInfoScrollY;
  /**
   * -1 until onCreate fills it from AppLabels.getLabelId; the share actions pass it to
   * AppLabels.getLabel for their fallback text.
   */
  int themeColor = -1;
  /**
   * The trackTitle through trackDescription fields are filled by setTrackInfo, read by
   * onPrepareDialog for dialog 2, and carried across recreation in the saved bundle.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched, non-null while progress dialog 3 is up; it is saved under
   * GettingTrackInfo so a recreated activity knows a lookup was under way.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata lookup; cancelling dialog 3 or destroying the activity cancels it.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose lookup came back empty; a later request for the same uri
   * skips the network lookup and shows empty metadata.
   */
  volatile String lastBadHtml;
  /**
   * Request code and row of a sound assignment that is waiting on a permission step; -1 in both
   * means none is pending.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Last text given to setTrackTitle; it is compared with the no_track string and saved under
   * StatusText.
   */
  private String statusText;

  /**
   * True when the resource arrays describe a playlist that must be expanded; it decides between
   * load and direct build in onCreate, the work in onRestart, and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch that did not come from a notification; it is consumed once by
   * onServiceConnected or refreshPlaylistView.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private LocalBroadcastManager broadcastManager;

  // Menu support

  private MenuItem refreshItem;
  /**
   * Lets startRefreshProgress be called before the options menu exists; onCreateOptionsMenu starts
   * the indicator once the refresh item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
   */
  private boolean needRefreshAction;

  // Features

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  boolean showingTrackInfo;

  /**
   * Replaced in onStart by the stored choice from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Player data
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListener trackInfoLoader;

  // Player UI

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * A single Toast is reused, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;

  // Playlist manager

  private PlaylistManagerReceiver playlistManagerReceiver;

  // Audio service

  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private int toolbarColor;
  private int controlColor = -536870913;
  private int accentColor = -536870913;
  /**
   * bindRequested stops onStart and playTrack from binding twice while a bind is pending; onStop
   * resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  // Service connections
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder and the service is read from its serviceRef; the null
      // checks below cover a connection that yields no service.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateNowPlayingUi();

      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }

      if (Radio83195.this.playlist == null || audioService == null) {
        return;
      }

      // A service with no playlist, or an empty one, is given this playlist without auto-play; if
      // it already holds this playlist, the activity adopts the service's instance so index and
      // state match, and the adapter is pointed at it.
      Playlist loaded = audioService.getPlaylist();
      if (loaded == null || loaded.size() == 0) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
      } else if (Radio83195.this.playlist.isSameAs(loaded)) {
        Radio83195.this.playlist = loaded;
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(loaded);
        }
      }

      final boolean same = Radio83195.this.playlist.isSameAs(audioService.getPlaylist());
      // && binds tighter than ||, so start is allowed when stopped, or when paused on a different
      // playlist; paused on this same playlist gives false, which keeps the user's paused track.
      final boolean canStart = audioService.isStopped() || audioService.isPaused() && !same;
      // A track index from the launch intent wins over plain auto-play of track 0; both requests
      // are cleared whether or not playback started, so each runs at most once.
      if (autoPlayTrack >= 0) {
        if (canStart) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        if (canStart) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache service is switched to the shared audio_cache.dat file, and the records from
      // Radio83195_cache.dat are merged into it.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheConnected = true;

      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio83195_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheConnected = false;
      trackInfoLoader = null;
    }
  };
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Codes 1 to 3 serve as the pendingType values, as the permission request codes, and as the
   * context menu group ids for ringtone, notification and alarm.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so posted work runs on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  // Toggles the current time view while playback is paused
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service position once a second and reposts itself only while the service is playing,
   * so pausing or stopping ends the loop; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        final int curPos = audioService.getPosition();
        if (curPos != -1) {
          seekBar.setProgress(curPos);
          setCurrentTimeText(TimeFormatter.format(curPos));
        } else {
          seekBar.setProgress(curPos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      } else {
        final int curPos = audioService.getPosition();
        if (curPos != -1) {
          setCurrentTimeText(TimeFormatter.format(curPos));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(this, 1000);
        }
      }
    }
  };
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra; -1 means no specific track was requested.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds the share text for an item. Example: title Song, artist A, no album, year 1999 gives
   * "Song (A, 1999)", and a remote item gets a space and its uri appended. With no title the uri
   * alone is used; with neither, and for a null item, the listening_to string is formatted with an
   * empty source.
   */
  private String describeItem(AudioItem ai) {
    // Prepare text
    String sourceText = "";
    if (ai != null) {
      final String title = ai.title;
      if (title != null && title.length() > 0) {
        final String artist = ai.artist;
        final String album = ai.album;
        final String year = ai.year;

        final boolean hasArtist = (artist != null && artist.length() > 0);
        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasYear = (year != null && year.length() > 0);

        String details = "";
        if (hasArtist || hasAlbum || hasYear) {
          details = title + " (";
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasAlbum) {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }

          details += ")";
        } else {
          details = title;
        }

        if (ai.isRemote()) {
          if (details.length() > 0) {
            details += " ";
          }

          details += ai.uri;
        }

        sourceText = details;
      } else {
        final String uri = ai.uri;
        if (uri != null && uri.length() > 0) {
          sourceText = ai.uri;
        }
      }
    }

    return getString(R.string.listening_to, sourceText);
  }

  /**
   * Records the request as pending, then either asks for storage permission or, when it is already
   * granted, dispatches to setAsSound by type: 1 ringtone, 2 notification, 3 alarm. The pending
   * pair is cleared only on the granted path; otherwise the permission callbacks clear it.
   */
  private void applyRingtoneAfterPermission(int paramInt1, int paramInt2) {
    this.pendingType = paramInt1;
    this.pendingTrackIndex = paramInt2;

    // This branch runs while storage access is not granted.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // which is -1 for the dialog's positive button and -2 for its negative one;
                // anything other than -1 drops the pending request.
                switch (which) {
                  case -2:
                  default:
                    Radio83195.this.pendingType = -1;
                    Radio83195.this.pendingTrackIndex = -1;
                    return;
                  case -1:
                    ActivityCompat.requestPermissions(Radio83195.this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, Radio83195.this.pendingType);
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Radio83195.this.pendingType = -1;
                Radio83195.this.pendingTrackIndex = -1;
              }
            });
        return;
      }

      ActivityCompat.requestPermissions(this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        paramInt1);
      return;
    }

    // Types outside 1 to 3 do nothing but still clear the pending pair.
    switch (paramInt1) {
      case 1:
        setAsSound(paramInt2, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsSound(paramInt2, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsSound(paramInt2, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    this.pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * @param beforeAge maximum age in milliseconds of the saved playlist.
   */
  private void loadPlaylist(long beforeAge) {
    final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.action.LOAD",
                                     null,
                                     this,
                                     Radio83195_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83195_playlist.json");
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", beforeAge);
    startService(intent);
  }

  /**
   * Called from a lookup listener; the dialog work is posted to the main-thread handler, where the
   * progress dialog 3 is removed, the fields are filled and info dialog 2 is shown.
   */
  private void showTrackInfo(final AudioItem ai, final StreamMetadata metadata) {
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(ai, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastBad(ai.uri);
        }
      });
    }
  }

  /**
   * The lookup is over, as at the start of showTrackInfo.
   */
  void stopTrackInfoLoading() {
    infoTask = null;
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
   * With metadata, the song title is added after a blank line and the status text lists online
   * state, listeners, peak, maximum and bitrate; without metadata, only the item title is kept.
   * Artist, album and year are always cleared, so onPrepareDialog hides those rows.
   */
  private void setTrackInfo(AudioItem ai, StreamMetadata metadata) {
    String status;
    if (metadata != null && metadata != StreamMetadata.empty()) {
      final String eol = System.getProperty("line.separator");
      trackTitle = metadata.getSongTitle().length() > 0 ? ai.title + eol + eol + metadata.getSongTitle()
                                                   : ai.title;
      status = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                                                 : R.string.metadata_status_offline))
          .append(eol)
          .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)))
          .append(eol)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
          .append(eol)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
          .append(eol)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    } else {
      trackTitle = ai.title;
      status = "";
    }

    trackShoutcast = status;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = ai.description;
  }

  /**
   * The mode goes into this playlist, into the service's active playlist, and into the
   * PLAYLIST_MODE preference that getPlaylistShuffleMode reads first; commit writes it
   * synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;
    }

    final SharedPreferences sp = getPrefs();
    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Repeat goes to the service through its setter and is persisted as REPEAT_MODE; a playlist
   * loaded or built later still starts with repeat OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    final SharedPreferences sp = getPrefs();
    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private void showPermissionDialog(String paramString,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; the cancel
    // listener covers back presses and outside touches.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the caller reports playing and the service plays this
   * playlist; in every other case the play button shows. Both views are looked up lazily.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean pausing = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (pausing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (pausing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False without a bound cache service or with a null or empty name; otherwise it checks the path
   * the cache service gives for the name.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachedPath(fileName)).exists();
  }

  private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Keeps the request pending and, on OK, opens the system screen that grants write-settings to
   * this package; onActivityResult with code 50 continues from there.
   */
  private void requestWriteSettingsPermission(final int paramInt1, final int paramInt2) {
    pendingType = paramInt1;
    pendingTrackIndex = paramInt2;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -2:
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
              case -1:
                Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                localIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                startActivityForResult(localIntent, REQUEST_WRITE_SETTINGS);
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  // Hands the loaded playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      final Playlist active = audioService.getPlaylist();
      if (active != null) {
        // The playlist classes are initialized before any comparison below.
        Playlist.ensureInitialized();
        // When the service's playlist equals this activity's current one, the index work is
        // skipped; a service playlist unrelated to the loaded one ends the method without handing
        // anything over.
        if (!active.isEqualTo(playlist)) {
          if (!active.isSameAs(loaded)) {
            return;
          }

          // The service's own index is kept if it still points at the service's current item;
          // otherwise the item is looked up in the loaded list, first as the same item, then by
          // uri. Example: the playing item sat at index 4 and is found at index 2 in the loaded
          // list, so the loaded list's index becomes 2.
          int newIndex = active.getCurrentIndex();
          if (newIndex == -1 ||
              !AudioItem.areSame(active.getItem(newIndex), audioService.getCurrentItem())) {
            final AudioItem cur = audioService.getCurrentItem();
            if (cur != null) {
              newIndex = loaded.indexOf(cur);
              if (newIndex == -1) {
                newIndex = loaded.indexOfUri(cur.uri);
              }
            } else {
              newIndex = -1;
            }
          }

          // An index of -1, or one outside the loaded list, leaves the loaded list's index
          // unchanged.
          if (loaded.isValidIndex(newIndex)) {
            loaded.setCurrentIndex(newIndex);
          }
        }

        loaded.playbackState = audioService.getState();
      }

      // Also reached when the service had no playlist, which simply adopts the loaded one.
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * -1 means the tint comes from the toolbar theme's primary color; with no theme attribute,
   * controlColor keeps its previous value. The accent falls back to the control color unless the
   * theme gives a secondary color. Play, pause and stop are tinted, and the title and time texts
   * are colored.
   */
  private void applyThemeColors(int tintColor) {
    // Apply custom tint to the player controls
    if (tintColor == -1) {
      int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
        controlColor = tintColor;
      }
    } else {
      controlColor = tintColor;
    }

    accentColor = controlColor;

    int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), controlColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(controlColor);
    }

    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(controlColor);
    }

    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Each check that fails shows a long toast and stops: storage not mounted, no playlist, no item
   * at the index, a live stream, or a ringtone on a device without telephony. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the sound type.
   */
  private void setAsSound(final int trackIndex, final int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        final AudioItem ai = playlist.isValidIndex(trackIndex) ?
                             playlist.getItem(trackIndex) :
                             null;
        if (ai != null) {
          // Live streams cannot be used as sounds
          if (ai.type.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
            return;
          }

          // Handle when there's no phone!
          if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", ai);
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
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up on first use and again after onStop has dropped it.
   */
  private void setCurrentTimeText(final String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * The playlist's index moves before the checks, so it changes even when there is no item or no
   * service. The title view is dropped so updateNowPlayingUi sets the title afresh; when the
   * service is not bound, the play intent is also used to bind, and the UI updates later from
   * onServiceConnected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
    final AudioItem ai = adapter != null ? adapter.getItem(trackIndex) : null;
    if (ai == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoPlay(false);

    final Intent intent =
        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
    startService(intent);

    trackTitleView = null;

    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
      return;
    }

    updateNowPlayingUi();
  }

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
   * Maps a RingtoneManager type to its display name; any other type throws, e.g. 7 gives "Invalid
   * type: 7".
   */
  private String soundTypeName(int soundType) {
    int resId;
    if (soundType != RingtoneManager.TYPE_ALARM) {
      switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String getAnalyticsEventName() {
    // Always returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Seeds the manager with an empty playlist that carries the path, shuffle, repeat OFF and owner
   * class, then sends EXPAND with the resource array ids and asks for a save afterwards.
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops the indicator started here.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.action.EXPAND",
                                     null,
                                     getApplicationContext(),
                                     Radio83195_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio83195/radio_playlist_15";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio83195_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio83195_track_files);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio83195_track_titles);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio83195_track_descriptions);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio83195_track_types);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83195_playlist.json");
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on first use, otherwise swaps its playlist, then scrolls back to the saved
   * row. Pending auto-play is applied only when the service is bound; otherwise onServiceConnected
   * applies it later.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                                                   R.layout.audio_list_row_radio83195));
    } else {
      final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          // With neither request pending, autoPlayPending is left as it is.
          return;
        }
        final boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * The file holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Order of preference: the stored PLAYLIST_MODE, this playlist's mode, the service's mode, then
   * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences sp = getPrefs();
    final String storedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void restoreListPosition() {
    // getPreferences uses a file private to this activity class, separate from getPrefs; with
    // nothing stored it scrolls to row 0.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, which is saved as row 0; the playback state and current
      // track are stored alongside when there is a playlist.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void stopBlinking() {
    if (blinkTask != null && timeCurrentView != null) {
      blinkTask.stop();
      // Forcing the view visible keeps it from staying hidden if the blink stopped mid-cycle.
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // On API 23 and later writing system settings needs a user grant; earlier versions need none.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A null TelephonyManager is treated as having telephony, so only an explicit PHONE_TYPE_NONE
    // blocks ringtones.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item's action view shows the progress state; without a menu the start is
   * deferred.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      // Menu not ready yet; start once it is created
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // Any deferred start is cancelled too, so a menu created later does not show the indicator.
    startProgressWhenReady = false;
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Acts only when the service plays this playlist. An active service sets the title when the view
   * is not cached, shows its position and schedules progressUpdater one second out; an inactive
   * one shows 0:00.
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        final int curPos = audioService.getPosition();
        if (curPos != -1) {
          setCurrentTimeText(TimeFormatter.format(curPos));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist goes to the manager through its static current playlist, set just before the SAVE
   * intent is sent.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.action.SAVE",
                                     null,
                                     this,
                                     Radio83195_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83195_playlist.json");
    Radio83195_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row no longer bound, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio83195");
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem ai = playlist.getItem(position);
      if (ai != null) {
        menu.setHeaderTitle(ai.title);
        // Group ids encode the action and the item id carries the row position, so
        // onContextItemSelected can tell both from the item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio83195_activity_title);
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
    // Delegates to the shared static checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the system write-settings screen: if the grant is now in place and a request is
    // pending, it moves on to the storage permission step; otherwise the request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrackIndex != -1) {
          applyRingtoneAfterPermission(pendingType, pendingTrackIndex);
        }
      } else {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          // The service is given this playlist and told to play its current index, or 0 without a
          // playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          final Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio83195");
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          final Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          final Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // Previous and next go through the service when it plays this playlist; otherwise they
        // only move the local playlist cursor and rebind the rows, without starting playback.
        if (isPlayingThisPlaylist()) {
          final Intent intent =
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlayingThisPlaylist()) {
          final Intent intent =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.indicator_shuffle:
        final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        // Shuffle toggles on the stored mode: SEQUENTIAL turns it on, and any other mode turns it
        // off.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        final Playlist.RepeatMode repeatMode =
            playlist != null && playlist.repeatMode != null ? playlist.repeatMode
                                                            : Playlist.RepeatMode.OFF;
        // Each tap cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
        // playlist counts as OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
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
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the row position set in onCreateItemContextMenu; -1 marks an item that is
    // not a row action.
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1:
        // A disabled feature does nothing but still reports the item as handled.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            applyRingtoneAfterPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            applyRingtoneAfterPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                         position);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                           position);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            applyRingtoneAfterPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          Intent intent = null;

          if (playlist != null) {
            final AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              String sourceText = describeItem(ai);
              // An empty description falls back to the app label from AppLabels.
              if (sourceText.length() == 0) {
                sourceText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, sourceText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case 6:
        if (playlist != null) {
          final AudioItem ai = playlist.getItem(position);
          if (ai != null) {
            trackInfoItem = ai;
            showDialog(3);
          }
        }
        break;

      case 11:
        if (playlist != null) {
          final AudioItem ai = playlist.getItem(position);
          if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {

            // Each PendingIntent gets its own request code from RequestCodes, so the play and load
            // intents are not merged with other pending intents.
            final int serviceTag = RequestCodes.next();

            final Playlist curPlaylist = playlist;
            final String title = ai.title;

            // When the download finishes, the play intent starts this row with player type 3 and
            // carries the playlist id, the manager prefix, the title and a pending load of the
            // playlist file.
            final Intent delayedIntent =
                new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
            delayedIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            delayedIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

            if (curPlaylist != null) {
              delayedIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", curPlaylist.id);
            }

            delayedIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                   Radio83195_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              delayedIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
            }

            final Intent loadIntent =
                Radio83195_PlaylistManager.createLoadIntent(this, "Radio83195_playlist.json");
            final PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                                                             RequestCodes.next(),
                                                                             loadIntent,
                                                                             0);
            delayedIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                   playlistLoadIntent);

            final PendingIntent audioPlayIntent =
                PendingIntent.getService(this, serviceTag, delayedIntent, 0);
            if (audioPlayIntent != null) {
              if (audioCacheService != null) {
                // The bound cache service takes the download directly; without it the cache
                // service is started with a DOWNLOAD intent that carries the same autoplay intent.
                audioCacheService.download(ai.uri, false, true, audioPlayIntent);   // play it when ready
              } else {
                final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", ai.uri);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", audioPlayIntent);
                startService(intent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio83195");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
        break;

      case 12:
        if (playlist != null) {
          final AudioItem ai = playlist.getItem(position);
          if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
            // Download only, with no autoplay; live streams and items that are not downloadable
            // are skipped.
            if (audioCacheService != null) {
              audioCacheService.requestDownload(ai.uri);
            } else {
              final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
              intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", ai.uri);
              intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13:
        // A cancel requires the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          final AudioItem ai = playlist.getItem(position);
          if (ai != null) {
            audioCacheService.cancelDownload(ai.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83195");
        break;

      case 16:
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the service plays this playlist and this row is its
          // current track.
          boolean promptToPlay =
              !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position);
          if (!promptToPlay) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 17:
        if (audioService != null && playlist != null) {
          boolean promptToPlay =
              !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position);
          if (!promptToPlay) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent =
                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 18:
        if (audioService != null && playlist != null) {
          boolean promptToPlay =
              !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position);
          boolean needUpdate = false;
          // For another row only the cached progress is reset to 0; for the current track the
          // service position is reset as well. In both cases the rows are rebound, if the cache
          // service was bound for the first case.
          if (promptToPlay) {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              needUpdate = true;
            }
          } else {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            needUpdate = true;
          }

          if (needUpdate) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        if (playlist != null) {
          final AudioItem ai = playlist.getItem(position);
          if (ai != null) {
            if (audioCacheService != null) {
              // Deletion goes to the bound service, or to the cache service as a DELETE intent
              // when it is not bound.
              audioCacheService.deleteDownload(ai.uri);
            } else {
              final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
              intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", ai.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio83195_activity_title);

    // Controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
      viewStub.setInflatedId(-1);
      final View controlView = viewStub.inflate();

      // Hide the controls if nothing was inflated
      if (controlView == null) {
        viewStub.setVisibility(View.GONE);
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

    // The layout must contain the recycler view; later code calls it without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppLabels.getLabelId(this);
    }

    boolean showTrackInfo = false;
    // A saved bundle means recreation: info dialog state, the status text and the menu flags come
    // back, and a non-null trackInfoItem shows that a lookup was under way.
    if (paramBundle != null) {
      showTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTrackInfo;

      lastBadHtml = paramBundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) paramBundle.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showTrackInfo = true;
      }

      trackTitle = paramBundle.getString("TrackInfoTitle");
      trackAlbum = paramBundle.getString("TrackInfoAlbum");
      trackArtist = paramBundle.getString("TrackInfoArtist");
      trackYear = paramBundle.getString("TrackInfoYear");
      trackShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);

      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }

    // Handle intent
    boolean fromNotification = false;
    final Intent intent = getIntent();
    if (intent != null) {
      // The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not restart the
      // track.
      autoPlayTrack = paramBundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Figure out whether we need to auto-play the first track.
    autoPlayPending = paramBundle == null && !fromNotification;

    // While the manager is busy, its answer will arrive through the receiver; expandability is
    // only computed on a fresh launch, and the indicator shows if an expansion is running.
    if (Radio83195_PlaylistManager.isLoadingOrExpanding(this)) {
      if (paramBundle == null) {
        this.needRefreshAction = this.playlistExpandable =
            Playlist.isExpandable(this,
                                  R.array.Radio83195_track_types,
                                  R.array.Radio83195_track_files);
      }
      if (Radio83195_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    } else {
      this.playlistExpandable =
          Playlist.isExpandable(this,
                                R.array.Radio83195_track_types,
                                R.array.Radio83195_track_files);
      if (playlistExpandable) {
        // We need to keep the refresh menu option
        needRefreshAction = true;

        // Refresh after 1 day if not restoring track info
        loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 1000 * 60 * 60 * 24);
      } else {
        // A playlist that needs no expanding is built directly from the four resource arrays and
        // shown, without a round trip through the manager.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83195/radio_playlist_15";
        final Playlist.PlaylistExpander withResources = expander.addTracks(this,
                           R.array.Radio83195_track_files,
                           R.array.Radio83195_track_titles,
                           R.array.Radio83195_track_descriptions,
                           R.array.Radio83195_track_types);
        withResources.source = Playlist.PlaylistSource.AUTOMATIC;
        withResources.shuffleMode = getPlaylistShuffleMode();
        withResources.repeatMode = Playlist.RepeatMode.OFF;
        withResources.ownerClassName = getClass().getName();
        playlist = withResources.build();
        refreshPlaylistView();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                                                        .contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Set theme color
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
    // onPrepareDialog runs on every showDialog. Id 2 is the info dialog and id 3 the lookup
    // progress dialog.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                // Closing or cancelling clears the flag, so the info dialog is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
            // creates and prepares it again; with no task running, cancel only closes it.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);

    if (shareMenuEnabled) {
      // The share item is forced into the toolbar with its icon only while shareMenuEnabled is
      // set; otherwise it is removed.
      MenuItem shareItem = paramMenu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      paramMenu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      // The refresh item is kept so startRefreshProgress and stopRefreshProgress can expand or
      // collapse it, and a start deferred earlier is applied now.
      refreshItem = paramMenu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(
        menuInflater,
        paramMenu,
        true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                                                        .contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so its listener does not post dialog work after destruction.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        handled = true;

        // The scroll position is saved first, so restoreListPosition returns to the same row once
        // the expanded playlist arrives.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio83195");
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.shuffle_mode_on:
        // The shuffle items leave handled false, so the superclass also sees them.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.share:
        handled = true;
        String sourceText = "";

        // Share text comes from the service's now-playing text with a remote uri appended, else
        // from the playlist's current item, else from the app label.
        if (audioService != null && audioService.isActive()) {
          final String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null &&
              trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            sourceText = getString(R.string.listening_to, trackTitle);
          }

          final AudioItem ai = audioService.getCurrentItem();
          if (ai != null && ai.isRemote()) {
            if (sourceText.length() > 0) {
              sourceText += " ";
            }

            sourceText += ai.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          sourceText = describeItem(playlist.getCurrentItem());
        }

        if (sourceText.length() == 0) {
          sourceText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sourceText);
        startActivity(intent);
        break;

      case R.id.stop:
        if (audioService != null) {
          final Intent serviceIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Each pause saves the first visible row and the playback state.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // The view may be missing if it failed to inflate, so check first.
    switch (id) {
      case 2:
        // Each section hides its heading, line and text when its value is empty, and shows them
        // with the value otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                  : getString(R.string.track_has_no_title));
          }

          View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeader != null) {
              artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeader != null) {
              artistHeader.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeader = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeader != null) {
              albumHeader.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeader != null) {
              albumHeader.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeader = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeader != null) {
              shoutcastHeader.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeader != null) {
              shoutcastHeader.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeader != null) {
              descriptionHeader.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after the new description text is laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeader != null) {
              descriptionHeader.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        final AudioItem ai = trackInfoItem;
        if (ai != null) {
          if (ai.type.isLiveStream()) {
            // A live stream whose last lookup returned nothing is not looked up again; empty
            // metadata is shown directly.
            if (isDifferentFromLastBad(ai.uri)) {
              trackInfoItem = ai;

              final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                @Override
                public void onMetadata(StreamMetadata metadata) {
                  // An empty result marks this uri, so the next request for it skips the lookup.
                  if (metadata == null || metadata == StreamMetadata.empty()) {
                    lastBadHtml = ai.uri;
                  }
                  showTrackInfo(ai, metadata);
                }
              };

              final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
              infoTask = streamTask;
              streamTask.execute(new String[]{ai.uri});
            } else {
              showTrackInfo(ai, StreamMetadata.empty());
            }
          } else {
            trackInfoItem = ai;

            final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
              @Override
              public void onMetadata(StreamMetadata metadata) {
                showTrackInfo(ai, metadata);
              }
            };

            if (ai.isAsset()) {
              final AssetInfoTask assetTask = new AssetInfoTask(fileListener);
              infoTask = assetTask;
              try {
                final String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist folder when there is one. Example:
                // folder f and uri a.mp3 open f/a.mp3.
                final String uri = folder != null && !"".equals(folder) ? folder + "/" + ai.uri
                                                                         : ai.uri;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
              } catch (IOException e) {
                e.printStackTrace();

                infoTask = null;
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
            } else {
              final RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
              infoTask = remoteTask;
              remoteTask.execute(new String[]{ai.uri});
            }
          }
        } else if (handler != null) {
          // No item to look up, so the progress dialog is removed at once.
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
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
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // The request code is the sound type chosen in applyRingtoneAfterPermission; a granted result
    // sets that sound for pendingTrackIndex.
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is dropped after any result, denied ones included.
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Reload or re-expand the playlist depending on its saved state
    if (playlistExpandable) {
      AdManager.refresh();

      final PlaylistStatus status = Radio83195_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000 * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);

    // Each key written here is read back in onCreate under the same name; the scroll offset is
    // taken from the live dialog view when it is showing.
    if (trackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    paramBundle.putString("TrackInfoTitle", trackTitle);
    paramBundle.putString("TrackInfoAlbum", trackAlbum);
    paramBundle.putString("TrackInfoArtist", trackArtist);
    paramBundle.putString("TrackInfoYear", trackYear);
    paramBundle.putString("TrackInfoShoutcast", trackShoutcast);
    paramBundle.putString("TrackInfoDescription", trackDescription);

    paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    paramBundle.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Refreshes the stored player type each time the activity becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);

    // The audio service is bound with a START action and player type 3 unless it is bound already
    // or a bind is pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this,
                                       AudioService.class);
      intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheConnected) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Service broadcast receivers
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83195.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes the controls now; once the binding completes, onServiceConnected refreshes them
    // again.
    updateNowPlayingUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio83195_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // A running cache pass is cancelled; it checks for cancellation before each item.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheConnected) {
      unbindService(cacheConnection);
      cacheConnected = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped and looked up again on next use; the seek bar is only looked up
    // again by resetProgress.
    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2) {
    // -1 means no toolbar color was found, so the control bar background is left unchanged; the
    // second value is passed to applyThemeColors, where -1 selects the theme's own color.
    if (paramInt1 != -1) {
      toolbarColor = paramInt1;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(paramInt2);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
