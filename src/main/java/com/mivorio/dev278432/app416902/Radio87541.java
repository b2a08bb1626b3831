/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop controls,
 * bound to an AudioService for playback and an AudioCacheService for downloads. The playlist is
 * either built straight from resource arrays or obtained from Radio87541_PlaylistManager, whose
 * results come back as local broadcasts and are handed to the audio service through
 * syncServicePlaylist. Service broadcasts and a one-second progress runnable keep the title,
 * elapsed time, seek bar and play/pause buttons in step, while a BlinkTimer flashes the time
 * during a pause. Row context menus start track-info lookups behind a progress dialog, ringtone
 * setting after permission checks, sharing, downloads and per-track pause, stop or reset. Binding
 * and receiver registration happen in onStart and are undone in onStop, which also resets cached
 * views and flags so they are found again on the next start.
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
 * The activity is its own click listener for the control buttons and is passed three times to
 * PlaylistAdapter2 in refreshList. Row taps therefore reach onItemClick, and row long-presses
 * reach onCreateItemContextMenu. The chosen menu entries come back through onContextItemSelected,
 * with the row index as the item id and the action as the group id.
 */
public class Radio87541 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean configRetained;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu checks it
     * and expands the refresh item at that point. It is saved and restored with the instance
     * state, so a running spinner survives recreation, and hideRefreshItem clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Read in onCreateOptionsMenu to decide whether the refresh item stays in the menu; it is set
     * for expandable playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager service rather than straight from resource
     * arrays; it gates loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * May be replaced by the service's own instance when both describe the same list, so index
     * changes made by the service show up in this object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    /**
     * True while the track-info dialog is meant to be visible; it is saved across recreation and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Set only on a fresh launch that did not come from a notification; refreshList or the service
     * connection consumes it once, whichever first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index to play on a fresh launch, read from the AutoPlayTrack intent extra; -1 means
     * none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private CacheListener serviceTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 marks it as not yet set; onCreate fills it from AppLabels.getLabelId, and the share
     * fallback text passes it to AppLabels.getLabel.
     */
    int accentColor = -1;
    /**
     * Together with pendingRequestValue, holds a ringtone request across permission prompts: the
     * code is 1, 2 or 3 for ringtone, notification or alarm, and the value is the row index. -1 in
     * either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;
    private ImageButton stopButton;
    private static boolean sFirstRun = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog precedes the info dialog during a lookup.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls and texts, replaced by applyThemeColor with the toolbar theme colour
     * or the swatch colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorAlt = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback. bindRequested marks a bind call whose
     * callback has not arrived yet, so onStart and playTrack do not bind twice. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm entries are added to the row menu, and acted on, only
     * when their flag is true; share is enabled by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: the next tick shows the time when this is true and hides it when false.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Called when binding to AudioService completes, whether the bind came from onStart or from
     * playTrack. It grabs the service, refreshes the controls and resumes the blink for a paused
     * list. It then reconciles playlists: an empty service receives this list, a service holding
     * the same list lends its instance to the activity and adapter, and a service playing some
     * other list is left alone. Any pending auto-play is then carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName,
                                             IBinder paramAnonymousIBinder) {
            // The binder only wraps a reference to the service, so the result can be null; each
            // later use checks audioService first.
            Radio87541.this.audioService = ((AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get());
            Radio87541.this.serviceBound = true;
            Radio87541.this.syncPlaybackUi();
            if ((Radio87541.this.audioService != null)
                    && (Radio87541.this.isPlayingThisPlaylist())
                    && (Radio87541.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Radio87541.this.blinker != null)) {
                Radio87541.this.blinker.start();
            }
            // Without a playlist yet, reconciling and auto-play wait for refreshList, which
            // applies the same start rules once the manager delivers the list.
            if ((Radio87541.this.playlist == null) || (Radio87541.this.audioService == null)) {
                return;
            }
            Playlist localPlaylist = Radio87541.this.audioService.getPlaylist();
            if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
                Radio87541.this.audioService.setPlaylist(Radio87541.this.playlist);
                Radio87541.this.audioService.playerType = 3;
                Radio87541.this.audioService.setAutoPlay(false);
            } else if (Radio87541.this.playlist.isSameAs(localPlaylist)) {
                Radio87541.this.playlist = localPlaylist;
                Radio87541.this.audioService.playerType = 3;
                Radio87541.this.audioService.setAutoPlay(false);
                PlaylistAdapter2 localPlaylistAdapter2 = (PlaylistAdapter2) Radio87541.this.recyclerView.getAdapter();
                if (localPlaylistAdapter2 != null) {
                    localPlaylistAdapter2.setPlaylist(localPlaylist);
                }
            }
            // A track index from the launching intent wins over plain auto-start. Both flags are
            // cleared so playback is started only once per launch. As in refreshList, playback
            // starts only when the service is stopped, or paused on a different list.
            boolean sameList = Radio87541.this.playlist.isSameAs(Radio87541.this.audioService.getPlaylist());
            boolean mayPlay = Radio87541.this.audioService.isStopped() || (Radio87541.this.audioService.isPaused() && !sameList);
            if (Radio87541.this.autoPlayTrack >= 0) {
                if (mayPlay) {
                    Radio87541.this.playTrack(Radio87541.this.autoPlayTrack);
                }
                Radio87541.this.autoPlayTrack = -1;
                Radio87541.this.autoPlayOnStart = false;
                return;
            }
            if (Radio87541.this.autoPlayOnStart) {
                if (mayPlay) {
                    Radio87541.this.playTrack(0);
                }
                Radio87541.this.autoPlayOnStart = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            Radio87541.this.serviceBound = false;
        }
    };
    /**
     * Receives AudioService broadcasts registered in onStart. Every action is ignored unless the
     * service is bound and holds a list the same as this activity's, so playback of another list
     * does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            String str = paramAnonymousIntent.getAction();
            if (!Radio87541.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(str)) {
                String state = paramAnonymousIntent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                paramAnonymousIntent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the broadcast must carry
                // one of the PlaybackState constant names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once, before audio starts, and rewinds
                    // the seek bar and time text to zero for the new track.
                    case Preparing:
                        if (Radio87541.this.audioService != null) {
                            Radio87541.this.setTrackTitle(Radio87541.this.audioService.getNowPlayingText());
                        }
                        Radio87541.this.updatePlayPauseButtons(true);
                        if ((Radio87541.this.blinker != null) && (Radio87541.this.currentTimeView != null)) {
                            Radio87541.this.blinker.stop();
                            Radio87541.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio87541.this.seekBar != null) {
                            Radio87541.this.seekBar.setProgress(0);
                        }
                        Radio87541.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again before
                        // being reset.
                        if (Radio87541.this.seekBar == null) {
                            Radio87541.this.seekBar = (SeekBar) Radio87541.this.findViewById(R.id.seekbar);
                        }
                        if (Radio87541.this.seekBar != null) {
                            Radio87541.this.seekBar.setProgress(0);
                        }
                        Radio87541.this.setCurrentTimeText("0:00");
                        Radio87541.this.updatePlayPauseButtons(false);
                        if ((Radio87541.this.blinker != null) && (Radio87541.this.currentTimeView != null)) {
                            Radio87541.this.blinker.stop();
                            Radio87541.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it was never set or already shows
                        // the no_track text, so an explicit no-track message stays on screen.
                        if ((Radio87541.this.statusText == null)
                                || (Radio87541.this.statusText.equals(Radio87541.this.getString(R.string.no_track)))) {
                            break;
                        }
                        Radio87541.this.setTrackTitle("");
                        break;
                    case Playing:
                        // syncPlaybackUi reposts the one-second progress runnable, which stops
                        // rescheduling itself whenever playback pauses or ends.
                        Radio87541.this.syncPlaybackUi();
                        Radio87541.this.updatePlayPauseButtons(true);
                        if ((Radio87541.this.blinker != null) && (Radio87541.this.currentTimeView != null)) {
                            Radio87541.this.blinker.stop();
                            Radio87541.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // The blinker flashes the frozen elapsed time until a Preparing, Stopped
                        // or Playing broadcast stops it.
                        Radio87541.this.updatePlayPauseButtons(false);
                        if (Radio87541.this.blinker != null) {
                            Radio87541.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they can reflect the service's new
                // state.
                RecyclerView.Adapter localAdapter2 = Radio87541.this.recyclerView.getAdapter();
                if (localAdapter2 != null) {
                    localAdapter2.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(str)) {
                // With a seek bar both the bar and the text move to the broadcast position;
                // without one only the text is updated.
                if (Radio87541.this.seekBar != null) {
                    int j = paramAnonymousIntent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    Radio87541.this.seekBar.setProgress(j);
                    Radio87541.this.setCurrentTimeText(TimeFormatter.format(j));
                    return;
                }
                int i = paramAnonymousIntent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                Radio87541.this.setCurrentTimeText(TimeFormatter.format(i));
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str)) {
                String str2 = paramAnonymousIntent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text is blanked
                // when the service is stopped and the title currently holds something other than
                // no_track, matching the clearing done in the Stopped case. For example, a stopped
                // service announcing a station name leaves the title empty.
                if ((str2 != null) && (str2.length() != 0)) {
                    if ((Radio87541.this.audioService != null) && (Radio87541.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio87541.this.statusText != null) && (!Radio87541.this.statusText.equals(Radio87541.this.getString(R.string.no_track)))) {
                        str2 = "";
                    }
                } else {
                    str2 = Radio87541.this.getString(R.string.no_track);
                }
                Radio87541.this.setTrackTitle(str2);
                return;
            }
            // Of the remaining actions only ERROR has an effect: TRACK_CHANGED passes the filter
            // but is not acted on, and an ERROR without a message leaves the title as it is.
            if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(str)
                    && "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(str)) {
                String str1 = paramAnonymousIntent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (str1 != null) {
                    Radio87541.this.setTrackTitle(str1);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str1 = paramIntent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(str1)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(str1);
            }
        }
    }


    /**
     * Receives Radio87541_PlaylistManager results. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, SAVED is ignored, and
     * ERROR collapses the refresh spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str = paramIntent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(str)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the outgoing one: true when the service has no list or is on the same
                // list, false when it plays another list or is not bound.
                boolean serviceIsEqual = Radio87541.this.audioService != null
                            && (Radio87541.this.audioService.getPlaylist() == null || Radio87541.this.audioService.getPlaylist()
                            .isSameAs(Radio87541.this.playlist));

                // A loaded list starts with repeat off, while shuffle comes from getPlaylistMode,
                // which prefers the stored preference and otherwise falls back to the outgoing
                // playlist's mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio87541.this.getPlaylistMode();
                    Playlist audioPlaylist = Radio87541_PlaylistManager.getCurrentPlaylist();
                    if (audioPlaylist != null) {
                        Radio87541.this.playlist = audioPlaylist;
                        Radio87541.this.playlist.repeatMode = repeatMode;
                        Radio87541.this.playlist.shuffleMode = shuffleMode;
                        // Order matters: syncServicePlaylist copies the service's current index
                        // and state onto the new list before refreshList may auto-play from it,
                        // and savePlaylist then writes the result back through the manager.
                        Radio87541.this.syncServicePlaylist(Radio87541.this.playlist);
                        Radio87541.this.refreshList();
                        Radio87541.this.savePlaylist();
                        // Hands the list to the service a second time when the service was on the
                        // old list or had none, covering the case where syncServicePlaylist
                        // returned early.
                        if (serviceIsEqual) {
                            Radio87541.this.audioService.setPlaylist(Radio87541.this.playlist);
                            Radio87541.this.audioService.playerType = 3;
                        }
                        Radio87541.this.syncPlaybackUi();
                        if ((Radio87541.this.audioService != null)
                                && (Radio87541.this.isPlayingThisPlaylist())
                                && (Radio87541.this.audioService
                                .getState() == AudioService.PlaybackState.Paused)
                                && (Radio87541.this.blinker != null)) {
                            Radio87541.this.blinker.start();
                        }
                    }
                    return;
                }

            // Nothing saved could be loaded, so the list is rebuilt from the resource arrays; the
            // outcome is handled by the EXPANDED and ERROR branches below.
            if ("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(str)) {
                Radio87541.this.expandPlaylist();
                return;
            }
            // Same installation as LOADED but without savePlaylist, since the expand request
            // already carries SAVE_AFTER_EXPANDING. The spinner shown by expandPlaylist is
            // collapsed even when no playlist came back.
            if ("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(str)) {
                boolean serviceIsEqual = Radio87541.this.audioService != null
                        && (Radio87541.this.audioService.getPlaylist() == null || Radio87541.this.audioService.getPlaylist()
                        .isSameAs(Radio87541.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio87541.this.getPlaylistMode();
                Playlist audioPlaylist = Radio87541_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    Radio87541.this.playlist = audioPlaylist;
                    Radio87541.this.playlist.repeatMode = repeatMode;
                        Radio87541.this.playlist.shuffleMode = shuffleMode;
                        Radio87541.this.syncServicePlaylist(Radio87541.this.playlist);
                    Radio87541.this.refreshList();
                    if (serviceIsEqual) {Radio87541.this.audioService.setPlaylist(Radio87541.this.playlist);
                            Radio87541.this.audioService.playerType = 3;
                    }
                }
                Radio87541.this.hideRefreshItem();
                return;
            }
            if ("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) {
                return;
            }
            // valueOf throws on a status name the enum lacks; of the known statuses only
            // ERROR_EXPANDING collapses the spinner.
            if ("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.ERROR".equals(str)) {
                String str2 = paramIntent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (str2 != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(str2);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio87541.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connect the cache service is first switched to audio_cache.dat, then given
     * Radio87541_cache.dat through mergeAndDelete; both calls run on every successful connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            Radio87541.this.audioCacheService = (AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceRef.get();
            Radio87541.this.cacheServiceBound = true;
            Radio87541.this.audioCacheService.switchFile("audio_cache.dat");
            Radio87541.this.audioCacheService.mergeAndDelete("Radio87541_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            Radio87541.this.cacheServiceBound = false;
            // serviceTask is cleared together with the bound flag when the cache service goes
            // away.
            Radio87541.this.serviceTask = null;
        }
    };
    /**
     * Each tick flips the elapsed-time text between VISIBLE and INVISIBLE to show a paused
     * state. INVISIBLE keeps its space, so the controls do not shift. Callers that stop it set the
     * view visible again, since it can stop on the hidden phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio87541.this.currentTimeView != null) {
                TextView localTextView;
                int i;
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE. blinkVisible starts false,
                // so the first tick hides the time, the second shows it, and so on alternately.
                if (Radio87541.this.blinkVisible) {
                    localTextView = Radio87541.this.currentTimeView;
                    i = 0;
                } else {
                    localTextView = Radio87541.this.currentTimeView;
                    i = 4;
                }
                localTextView.setVisibility(i);
                Radio87541.this.blinkVisible = !Radio87541.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the elapsed time, and the seek bar when one is present, from the service position,
     * then schedules itself again one second later only while the service is playing. Once
     * playback stops the chain ends until syncPlaybackUi posts it again. A position of -1 means
     * the service has none and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio87541.this.audioService == null) {
                return;
            }
            if (Radio87541.this.seekBar != null) {
                int i = Radio87541.this.audioService.getPosition();
                if (i != -1) {
                    Radio87541.this.seekBar.setProgress(i);
                    Radio87541.this.setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    Radio87541.this.seekBar.setProgress(i);
                    Radio87541.this.setCurrentTimeText("0:00");
                }
                if (Radio87541.this.audioService.isPlaying()) {
                    Radio87541.this.seekBar.postDelayed(Radio87541.this.progressRunnable, 1000L);
                }
                return;
            }
            int i = Radio87541.this.audioService.getPosition();
            if (i != -1) {
                Radio87541.this.setCurrentTimeText(TimeFormatter.format(i));
            } else {
                Radio87541.this.setCurrentTimeText("0:00");
            }
            if (Radio87541.this.audioService.isPlaying()) {
                Radio87541.this.currentTimeView.postDelayed(Radio87541.this.progressRunnable, 1000L);
            }
        }
    };
    /**
     * Snapshot shown by the info dialog: onPrepareDialog reads these fields, showTrackInfo and the
     * asset fallback write them, and onSaveInstanceState and onCreate carry them across
     * recreation. trackInfoScrollY holds the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in flight, set before the progress dialog is shown and saved as a
     * parcelable across recreation. pendingTask is the running task, cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup returned no metadata. isNewHtml compares against it
     * so that stream is not queried again; it is written from the lookup callback and saved with
     * the instance state.
     */
    volatile String lastBadHtml;

    // Reconciles the cache states of the playlist's items with the files on disk and the current playback.
    final class RadioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the main thread and returns true when any cache entry was changed, which makes
         * onPostExecute redraw the list. Nothing happens without a playlist or a bound cache
         * service, and the loop checks isCancelled on each row so onStop can cut it short.
         */
        @Override
        protected Boolean doInBackground(Void... paramVarArgs) {
            boolean bool1;
            boolean bool5 = false;
            Playlist localPlaylist1 = Radio87541.this.playlist;

            if ((localPlaylist1 != null) && (Radio87541.this.audioCacheService != null)) {
                // Network availability and download permission are read once for the whole pass,
                // not per row.
                boolean bool3 = NetworkState.isAvailable();
                boolean bool4 = NetworkState.isDownloadAllowed();
                int j;
                if (Radio87541.this.audioService != null) {
                    // The service's current item counts only when the service plays this same
                    // list; otherwise an empty item is compared and no row takes on a playing
                    // state.
                    boolean bool6 = Radio87541.this.playlist.isSameAs(Radio87541.this.audioService.getPlaylist());
                    AudioItem localAudioItem1;
                    if (bool6) {localAudioItem1 = Radio87541.this.audioService.getCurrentItem();
                    } else {localAudioItem1 = AudioItem.empty();
                    }
                    j = Radio87541.this.playlist.size();
                    for (int m = 0; (m < j) && (!isCancelled()); ++m) {
                        AudioItem localAudioItem2 = Radio87541.this.playlist.getItem(m);

                        if (localAudioItem2 != null) {
                            String str = localAudioItem2.uri;
                            boolean bool7 = localAudioItem2.isSameAs(localAudioItem1);

                            if (Radio87541.this.audioCacheService.isInCache(str)) {
                                CacheItem localCacheItem2 = Radio87541.this.audioCacheService.getCacheItem(str);
                                // A complete entry stays complete only when the network is
                                // reported available, it has a non-empty file name, and that file
                                // exists at getCachedPath. Failing any of these, it is flagged
                                // incomplete and the pass counts as changed.
                                if (localCacheItem2.complete) {
                                    if (!bool3
                                            || (Radio87541.this.audioCacheService == null)
                                            || (localCacheItem2.fileName == null)
                                            || (localCacheItem2.fileName.length() <= 0)
                                            || (!new File(
                                            Radio87541.this.audioCacheService
                                                    .getCachedPath(localCacheItem2.fileName))
                                            .exists())) {
                                        bool1 = false;
                                    } else {
                                        bool1 = true;
                                    }
                                    if (!bool1) {
                                        Radio87541.this.audioCacheService.setComplete(str, false);
                                        bool5 = true;
                                    }
                                } else if (localCacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!bool3
                                            || (Radio87541.this.audioCacheService == null)
                                            || (localCacheItem2.fileName == null)
                                            || (localCacheItem2.fileName.length() <= 0)
                                            || (!new File(
                                            Radio87541.this.audioCacheService
                                                    .getCachedPath(localCacheItem2.fileName))
                                            .exists())) {
                                        bool1 = false;
                                    } else {
                                        bool1 = true;
                                    }
                                    if (bool1) {
                                        Radio87541.this.audioCacheService.setComplete(str, true);
                                    } else {
                                        Radio87541.this.audioCacheService.setStatus(str,
                                                CacheItem.CacheState.NONE);
                                    }
                                    bool5 = true;
                                }

                                // The state comes from the CacheItem fetched before the updates
                                // above, so it is the state at the start of this row. A QUEUED
                                // downloadable, non-live entry is handed to requestDownload when
                                // downloads are allowed; a PLAYING or STREAMING entry that is not
                                // the service's current item of this list is set to STOPPED.
                                CacheItem.CacheState localCacheState = localCacheItem2.state;
                                if ((bool4) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream())) {
                                        Radio87541.this.audioCacheService.requestDownload(localAudioItem2.uri);
                                    }
                                } else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING))
                                        && ((!bool6) || (!bool7))) {
                                    Radio87541.this.audioCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                                    bool5 = true;
                                }
                            }

                            // The service's current row mirrors its player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when it is
                            // neither.
                            if ((bool6) && (bool7)) {
                                AudioCacheService localAudioCacheService;
                                CacheItem.CacheState localObject;
                                if (Radio87541.this.audioService.isPlaying()) {
                                    if (Radio87541.this.audioService.isStreaming()) {
                                        localAudioCacheService = Radio87541.this.audioCacheService;
                                        localObject = CacheItem.CacheState.STREAMING;
                                    } else {
                                        localAudioCacheService = Radio87541.this.audioCacheService;
                                        localObject = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Radio87541.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    localAudioCacheService = Radio87541.this.audioCacheService;
                                    localObject = CacheItem.CacheState.PAUSED;
                                }
                                localAudioCacheService.setStatus(str, localObject);
                                bool5 = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; queued and playback states
                    // are left alone.
                    boolean bool2 = bool3;
                    j = Radio87541.this.playlist.size();
                    for (int k = 0; (k < j) && (!isCancelled()); ++k) {
                        AudioItem localAudioItem4 = Radio87541.this.playlist.getItem(k);

                        if (localAudioItem4 == null) {
                            continue;
                        }
                        String str = localAudioItem4.uri;

                        if (Radio87541.this.audioCacheService.isInCache(str)) {
                            CacheItem localCacheItem1 = Radio87541.this.audioCacheService.getCacheItem(str);
                            if (localCacheItem1.complete) {
                                if ((!bool2) || (Radio87541.this.audioCacheService == null)
                                        || (localCacheItem1.fileName == null)
                                        || (localCacheItem1.fileName.length() <= 0)
                                        || (!new File(Radio87541.this.audioCacheService
                                        .getCachedPath(localCacheItem1.fileName)).exists())) {
                                    bool1 = false;
                                } else {
                                    bool1 = true;
                                }
                                if (bool1) {
                                    continue;
                                }

                                Radio87541.this.audioCacheService.setComplete(str, false);
                                bool5 = true;
                                continue;
                            }

                            CacheItem.CacheState localCacheState = localCacheItem1.state;
                            if (localCacheState == CacheItem.CacheState.DOWNLOADED) {
                                if ((!bool2) || (Radio87541.this.audioCacheService == null)
                                        || (localCacheItem1.fileName == null)
                                        || (localCacheItem1.fileName.length() <= 0)
                                        || (!new File(Radio87541.this.audioCacheService
                                        .getCachedPath(localCacheItem1.fileName)).exists())) {
                                    bool1 = false;
                                } else {
                                    bool1 = true;
                                }

                                if (bool1) {
                                    Radio87541.this.audioCacheService.setComplete(str, true);
                                } else {
                                    Radio87541.this.audioCacheService.setStatus(str,
                                            CacheItem.CacheState.NONE);
                                }
                                bool5 = true;
                            }

                        }
                    }
                }
            } else if (Radio87541.this.playlist != null) {
                AudioCacheService localAudioCacheService = Radio87541.this.audioCacheService;
            }
            return bool5;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean paramBoolean) {
            // Redraws only for an uncancelled pass that changed something, and only while the list
            // view still exists.
            if ((isCancelled()) || (!paramBoolean) || (Radio87541.this.recyclerView == null)) {
                return;
            }
            RecyclerView.Adapter localAdapter = Radio87541.this.recyclerView.getAdapter();

            if (localAdapter != null)
                localAdapter.notifyDataSetChanged();
        }

    }
    private RadioCacheSyncTask cacheSyncTask;
    /**
     * Asks SetRingtoneService to install a row's track as ringtone, notification or alarm sound,
     * where the second argument is 1, 2 or 4 as in getRingtoneTypeName. It stops with a toast at
     * the first failing check: no mounted external storage, no playlist, an invalid row, a live
     * stream, or a ringtone request on a device without telephony. The playlist folder is sent
     * along with the item and type.
     */
    private void setAsRingtone(int paramInt1, int paramInt2) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(paramInt2)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(paramInt1)) {
            localAudioItem = this.playlist.getItem(paramInt1);
        }
        if (localAudioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (localAudioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(paramInt2)}), Toast.LENGTH_LONG).show();
            return;
        }
        if ((!isPhoneAvailable()) && (paramInt2 == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent localIntent = new Intent(this, SetRingtoneService.class);
        localIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", localAudioItem);
        localIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        localIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", paramInt2);
        startService(localIntent);
    }
    /**
     * Looks the view up once and keeps it; if the layout has no time view the call does nothing.
     */
    private void setCurrentTimeText(String paramString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(paramString);
        }
    }
    /**
     * Asks the manager to load the saved Radio87541_playlist.json with a maximum age in
     * milliseconds; callers pass 86400000, which is one day, or 0. PlaylistManagerReceiver handles
     * the LOADED and NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long paramLong) {
        Intent localIntent = new Intent("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.action.LOAD", null, this, Radio87541_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87541_playlist.json");
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }
    /**
     * Plays a row of this list. The index is set on the playlist first, even if the call then
     * returns because the adapter has no such item or the service is not bound. The list is pushed
     * to the service on every call and a play intent carries the index; trackTitleView is cleared
     * so the following syncPlaybackUi takes the new now-playing text.
     */
    private void playTrack(int paramInt) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(paramInt);
        }
        PlaylistAdapter2 localPlaylistAdapter2 = (PlaylistAdapter2) this.recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (localPlaylistAdapter2 != null)
            localAudioItem = localPlaylistAdapter2.getItem(paramInt);

        if (localAudioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", paramInt);
        startService(localIntent);
        this.trackTitleView = null;
        // If the connection is not up, the same play intent is used to bind, and
        // onServiceConnected refreshes the controls; bindService flag 1 is
        // Context.BIND_AUTO_CREATE.
        if (!this.serviceBound) {
            this.bindRequested = true;
            bindService(localIntent, this.audioServiceConnection, 1);
            return;
        }
        syncPlaybackUi();
    }
    /**
     * Stores the text in statusText before touching the view, and finds the view lazily because
     * onStop drops the reference.
     */
    private void setTrackTitle(String paramString) {
        this.statusText = paramString;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(paramString);
        }
    }
    /**
     * Applies a repeat mode to the service and to the activity's list, and stores its name under
     * REPEAT_MODE with a synchronous commit. A null or empty message skips the toast, which the
     * options menu uses for silent changes.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(paramRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = paramRepeatMode;
        }
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }
    /**
     * Sets shuffle on both the activity's list and the service's list, which can be different
     * objects, and stores the name under PLAYLIST_MODE, where getPlaylistMode reads it back and
     * the shuffle indicator toggles from it.
     */
    private void setPlayMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = paramShuffleMode;
        }
        Playlist localPlaylist = null;
        if (this.audioService != null) {
            localPlaylist = this.audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = paramShuffleMode;
        }
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by DialogInterface.BUTTON_POSITIVE
     * (-1) and BUTTON_NEGATIVE (-2); the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }
    /**
     * Exactly one of play and pause is visible. The flag is forced false when the service is on
     * another list, so that playback shows the play button here; both buttons are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing) && (isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
     * True for a non-null URI other than the one recorded as having no metadata; a null URI is
     * never new.
     */
    private boolean isNewHtml(String paramString) {
        return (paramString != null) && (!paramString.equals(this.lastBadHtml));
    }
    /**
     * Records the pending ringtone request, then asks the user. Accepting opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up; declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int paramInt1, int paramInt2) {
        this.pendingRequestCode = paramInt1;
        this.pendingRequestValue = paramInt2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio87541.this.pendingRequestCode = -1;
                        Radio87541.this.pendingRequestValue = -1;
                        break;
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        Radio87541.this.startActivityForResult(localIntent, 50);
                        break;
                    default:
                        Radio87541.this.pendingRequestCode = -1;
                        Radio87541.this.pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio87541.this.pendingRequestCode = -1;
                Radio87541.this.pendingRequestValue = -1;
            }
        });
    }
    /**
     * Builds share text for an item. A title gains a parenthesised list of the non-empty album,
     * artist and year: title Song, no album, artist Band, year 1999 gives Song (Band, 1999), and
     * all three give Song (Album, Band, 1999). A remote item appends its URI after a space, and
     * without a title the URI alone is used. The text is then placed into the listening_to string,
     * even when the text part is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                if (audioItem.isRemote()) {
                    str = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    str = title;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    str = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, str);
    }
    /**
     * Reuses one Toast, setting its text on each call, so a single toast object serves all
     * messages; null or empty messages are dropped.
     */
    private void showToast(String paramString) {
        if ((paramString == null) || (paramString.length() <= 0)) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(paramString);
            this.toast.show();
        }
    }
    /**
     * A -1 argument derives the tint from the primary colour of the toolbar_theme attribute,
     * keeping the previous tint when that attribute is not set; any other value is used as given.
     * A secondary colour is then derived into themeColorAlt, and the tint is applied to the play,
     * pause and stop icons and the title and time texts.
     */
    private void applyThemeColor(int paramInt) {
        if (paramInt == -1) {
            int hdrTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (hdrTheme != 0) {
                paramInt = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, hdrTheme));
                this.themeColor = paramInt;
            }
        } else {
            themeColor = paramInt;
        }

        this.themeColorAlt = themeColor;
        int hdrTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (hdrTheme != 0) {
            this.themeColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, hdrTheme), themeColor);
        }

        ImageView playView = ((ImageView) findViewById(R.id.play));
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = ((ImageView) findViewById(R.id.pause));
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = ((TextView) findViewById(R.id.track_title));
        if (titleView != null)
            titleView.setTextColor(themeColor);

        TextView timeView = ((TextView) findViewById(R.id.time_current));
        if (timeView != null)
            timeView.setTextColor(themeColor);

        ImageView stopView = ((ImageView) findViewById(R.id.stop));
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Maps ringtone type codes 1, 2 and 4 to display names; case 4 leaves the switch to reach the
     * alarm name, and any other value, including 3, throws.
     */
    private String getRingtoneTypeName(int paramInt) {
        switch (paramInt) {
            default:
                throw new IllegalArgumentException("Invalid type: " + paramInt);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
        }
        return getString(R.string.alarm_sound);
    }
    /**
     * The first argument is both the request kind (1 ringtone, 2 notification, 3 alarm) and the
     * permission request code, and kind 3 becomes type 4 in setAsRingtone. Without storage
     * permission it shows a rationale or asks directly, and onRequestPermissionsResult finishes
     * using pendingRequestValue; with permission it acts at once and clears the pending pair.
     */
    private void checkRingtonePermission(int paramInt1, int paramInt2) {
        this.pendingRequestCode = paramInt1;
        this.pendingRequestValue = paramInt2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio87541.this.pendingRequestCode = -1;
                                Radio87541.this.pendingRequestValue = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio87541.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio87541.this.pendingRequestCode);
                                break;
                            default:
                                Radio87541.this.pendingRequestCode = -1;
                                Radio87541.this.pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87541.this.pendingRequestCode = -1;
                        Radio87541.this.pendingRequestValue = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, paramInt1);
            return;
        }
        switch (paramInt1) {
            case 1:
                setAsRingtone(paramInt2, 1);
                break;
            case 2:
                setAsRingtone(paramInt2, 2);
                break;
            case 3:
                setAsRingtone(paramInt2, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }
    /**
     * Lower-cases a constant, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Starts a fresh expansion: a playlist description with this path, shuffle from
     * getPlaylistMode, repeat off, this class as owner and no tracks is set as the manager's
     * current playlist, and the manager is sent the resource arrays for files, titles,
     * descriptions and types. The refresh spinner shows until the EXPANDED or ERROR broadcast
     * collapses it.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87541_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio87541/" + "radio_playlist_67";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist localPlaylist = builder.build();
        Radio87541_PlaylistManager.setCurrentPlaylist(localPlaylist);
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87541_track_files);
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87541_track_titles);
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87541_track_descriptions);
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87541_track_types);
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87541_playlist.json");
        localIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        showRefreshItem();
    }
    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * row, then runs pending auto-play. autoPlayTrack wins over autoPlayOnStart, and playback
     * starts only when the service is stopped or paused on another list; with autoPlayTrack 2 and
     * the service paused on a different list, row 2 plays. Both requests are consumed once a
     * playlist and service exist, whether or not playback started.
     */
    private void refreshList() {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, R.layout.audio_list_row_radio87541));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean bool2 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !bool2) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) return;
                boolean bool3 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bool3)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }
    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll position lives in
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Stored preference first, then the activity's list, then the service, and SEQUENTIAL last. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences localPrefs = getPrefs();
        String storedMode = (localPrefs != null) ? localPrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode localShuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (localShuffleMode == null) {
            if (playlist != null) {
                localShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                localShuffleMode = audioService.getShuffleMode();
            } else {
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return localShuffleMode;
    }
    /**
     * Scrolls to the row saved by saveListPosition, or to the first row when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }
    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
     * playlist's playback state and current index, with a synchronous commit. It does nothing
     * before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Compares by isSameAs, so a reloaded copy of the same list still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }
    /**
     * Before API 23 the write-settings permission is granted at install, so no prompt is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A missing telephony service counts as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        return localTelephonyManager == null || localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item as a progress indicator when the menu already exists, or defers
     * that to onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clearing the deferred flag as well keeps a later menu build from expanding a refresh that
     * has already finished.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Brings the controls in line with the service when it plays this list. When the service is
     * active the title is taken from it only if trackTitleView is null, as it is after playTrack
     * or onStop, then the time is shown and the progress runnable is posted once if playing. The
     * buttons are updated whether or not the service is active.
     */
    private void syncPlaybackUi() {
        if (this.audioService == null) {
            return;
        }
        if (!isPlayingThisPlaylist()) {
            return;
        }
        if (this.audioService.isActive()) {
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int i = this.audioService.getPosition();
            String str = "0:00";
            if (i != -1) {
                str = TimeFormatter.format(i);
            }
            setCurrentTimeText(str);
            if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
                this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
    }
    /**
     * The playlist travels through the manager's static current playlist rather than the intent,
     * so it is set before the save request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.action.SAVE", null, this, Radio87541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87541_playlist.json");
        Radio87541_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    // Hands a freshly loaded playlist to the service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds a list equal to the activity's, index recovery is
                // skipped and only the state is copied. Otherwise the service list must be the
                // same as the new one, or nothing is handed over.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is still the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by URI. A track at index 4 that moved to 6 is found at 6, and
                    // -1 when absent leaves the new list's index unchanged.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new list's rows show the live playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87541_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87541_activity_title);

        // The controls come from radio_controls inflated into the music_controls stub; with
        // setInflatedId(-1), which is View.NO_ID, the inflated root keeps the id from its own
        // layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);}
        }

        // Each control button is found once and routed to onClick.
        if (playButton == null)
            playButton = ((ImageButton) findViewById(R.id.play));

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = ((ImageButton) findViewById(R.id.pause));

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = ((ImageButton) findViewById(R.id.stop));

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Tells RecyclerView its size does not depend on adapter contents, so item changes need
        // not re-measure the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppLabels.getLabelId(this);

        boolean trackInfoAvailable = false;

        // Restores the info dialog, pending lookup, status text and menu flags. trackInfoAvailable
        // becomes true when the dialog was showing or a lookup was pending, which makes
        // loadPlaylist use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoAvailable = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoAvailable = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
    final boolean startPlayback;

    Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh launch, so recreation does not replay the track; a launch from
            // a notification suppresses autoPlayOnStart.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startPlayback = intent.getBooleanExtra("fromNotification", false);
        } else {
            startPlayback = false;
        }

        autoPlayOnStart = ((savedInstanceState == null) && (!startPlayback));

        // With the manager idle, an expandable list is loaded from its saved file, while a fixed
        // list is built from the resource arrays and shown at once. With the manager busy, the
        // flags come from the saved state or are recomputed on a fresh launch, and the spinner is
        // shown if expansion is running; results arrive through the receiver registered in
        // onStart.
        if (!Radio87541_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable
                    (this, R.array.Radio87541_track_types, R.array.Radio87541_track_files);
        if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day (86400000 ms) for a normal start, 0 when info-dialog state was restored.
                loadPlaylist((!showingTrackInfo && !trackInfoAvailable) ? 86400000L : 0L);
        } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio87541/radio_playlist_67";
                builder = builder.addTracks(this, R.array.Radio87541_track_files,
                        R.array.Radio87541_track_titles, R.array.Radio87541_track_descriptions,
                        R.array.Radio87541_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
    } else {
        if (savedInstanceState == null) {
            this.needRefreshAction = Playlist.isExpandable
                    (this, R.array.Radio87541_track_types, R.array.Radio87541_track_files);
            this.playlistExpandable = this.needRefreshAction;
        }

        if (Radio87541_PlaylistManager.isExpanding(this)) {
            showRefreshItem();
        }
    }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (localDisplay != null) {
            displayRotation = localDisplay.getRotation();
        }
        // Derived tint until onToolbarSwatchReady supplies a colour.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs. The info dialog's inflated view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its fields, and OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
     * showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                dialog = localProgressDialog;
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Request 50 returns from the write-settings screen. If permission is now held, the stored
     * request resumes through checkRingtonePermission, which may still ask for storage permission;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRequestValue != -1)) {
                    checkRingtonePermission(this.pendingRequestCode, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play pushes this list to the service and starts at the current index, or 0 without a list.
     * Previous and next go through the service when it plays this list, and otherwise only move
     * this list's index and redraw the rows. Shuffle toggles from the stored mode; repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing mode treated as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                localIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                localIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                startService(localIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87541");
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    /**
     * The group id picks the action and the item id is the row index, as set in
     * onCreateItemContextMenu; an item id of -1 goes to the superclass. Info stores the item and
     * shows the progress dialog, whose onPrepareDialog starts the lookup. Ringtone kinds 1 to 3
     * need write-settings permission first, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem localAudioItem = this.playlist.getItem(itemId);
                if (localAudioItem != null) {
                    pendingItem = localAudioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem localAudioItem = this.playlist.getItem(itemId);
                        if (localAudioItem != null) {
                            String text = buildNowPlayingText(localAudioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppLabels.getLabel(this, accentColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Download-then-play: a play intent for AudioService, carrying track index, playlist
            // id, manager prefix, title and a PendingIntent for loading the saved playlist, is
            // wrapped in a PendingIntent and passed to the cache service, or to a DOWNLOAD start
            // intent when it is not bound. Each PendingIntent gets its own code from
            // RequestCodes.next so one does not match and replace another.
            case 11:
                if (this.playlist != null) {
                    AudioItem localAudioItem = this.playlist.getItem(itemId);
                    if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = localAudioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio87541_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio87541_PlaylistManager.createLoadIntent(this, "Radio87541_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(localAudioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", localAudioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87541");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem localAudioItem = this.playlist.getItem(itemId);
                    if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", localAudioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(localAudioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem localAudioItem = this.playlist.getItem(itemId);
                    if (localAudioItem != null) {
                        audioCacheService.deleteDownload(localAudioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87541");
                break;
            // Pause and stop act only on the row that is the service's current item of this same
            // list.
            case 16:
                if ((audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Reset clears the service position only for the current row of this list; with a
            // bound cache service any row also gets cache progress 0, and the list is redrawn when
            // something changed.
            case 18:
                if ((audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if ((this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes straight to the cache service when bound and otherwise through a DELETE
            // start intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem localAudioItem = this.playlist.getItem(itemId);
                    if (localAudioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", localAudioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(localAudioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Share becomes an always-visible action, and refresh survives only when needRefreshAction is
     * set, in which case a deferred spinner is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(localMenuInflater, menu, true);
    }
    /**
     * Cancels a running lookup and drops the item and service references before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Shuffle choices do not set handled, so the superclass also sees them. Share prefers the
     * service's now-playing text plus the URI of a remote current item, falls back to
     * buildNowPlayingText for this list's current row, and finally to listening_to with the app
     * label. Refresh saves the scroll row before rebuilding the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87541");
                handled = true;
            }
        }
        return (handled) || (super.onOptionsItemSelected(item));
    }
    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved here so refreshList can restore it later.
        saveListPosition();
        this.configRetained = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, shoutcast, description) has a heading, a
        // line and a text, shown together when its value is non-empty and hidden together
        // otherwise; an empty title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView localTextView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (localTextView1 != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        localTextView1.setText(trackInfoTitle);
                    } else {
                        localTextView1.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View localView3 = trackInfoView.findViewById(R.id.artist_line);
                TextView localTextView3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (localView3 != null) {
                        localView3.setVisibility(View.VISIBLE);
                    }

                    if (localTextView3 != null) {
                        localTextView3.setText(trackInfoArtist);
                        localTextView3.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (localView3 != null) {
                        localView3.setVisibility(View.GONE);
                    }

                    if (localTextView3 != null) {
                        localTextView3.setVisibility(View.GONE);
                    }
                }

                View localView4 = trackInfoView.findViewById(R.id.album_heading);
                View localView5 = trackInfoView.findViewById(R.id.album_line);
                TextView localTextView4 = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (localView4 != null) {
                        localView4.setVisibility(View.VISIBLE);
                    }

                    if (localView5 != null) {
                        localView5.setVisibility(View.VISIBLE);
                    }

                    if (localTextView4 != null) {
                        localTextView4.setText(trackInfoAlbum);
                        localTextView4.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (localView4 != null) {
                        localView4.setVisibility(View.GONE);
                    }

                    if (localView5 != null) {
                        localView5.setVisibility(View.GONE);
                    }

                    if (localTextView4 != null) {
                        localTextView4.setVisibility(View.GONE);
                    }
                }

                View localView6 = trackInfoView.findViewById(R.id.year_heading);
                View localView7 = trackInfoView.findViewById(R.id.year_line);
                TextView localTextView5 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (localView6 != null) {
                        localView6.setVisibility(View.VISIBLE);
                    }

                    if (localView7 != null) {
                        localView7.setVisibility(View.VISIBLE);
                    }

                    if (localTextView5 != null) {
                        localTextView5.setText(trackInfoYear);
                        localTextView5.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (localView6 != null) {
                        localView6.setVisibility(View.GONE);
                    }

                    if (localView7 != null) {
                        localView7.setVisibility(View.GONE);
                    }

                    if (localTextView5 != null) {
                        localTextView5.setVisibility(View.GONE);
                    }
                }

                View localView8 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View localView9 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView localTextView6 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (localView8 != null) {
                        localView8.setVisibility(View.VISIBLE);
                    }

                    if (localView9 != null) {
                        localView9.setVisibility(View.VISIBLE);
                    }

                    if (localTextView6 != null) {
                        localTextView6.setText(trackInfoShoutcast);
                        localTextView6.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (localView8 != null) {
                        localView8.setVisibility(View.GONE);
                    }

                    if (localView9 != null) {
                        localView9.setVisibility(View.GONE);
                    }

                    if (localTextView6 != null) {
                        localTextView6.setVisibility(View.GONE);
                    }
                }

                View localView10 = trackInfoView.findViewById(R.id.description_heading);
                View localView11 = trackInfoView.findViewById(R.id.description_line);
                TextView localTextView7 = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (localView10 != null) {
                        localView10.setVisibility(View.VISIBLE);
                    }

                    if (localView11 != null) {
                        localView11.setVisibility(View.VISIBLE);
                    }

                    if (localTextView7 != null) {
                        localTextView7.setText(trackInfoDescription);
                        localTextView7.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio87541.this.trackInfoScrollY);
                                }
                            });
                        }

                    }

                } else {
                    if (localView10 != null) {
                        localView10.setVisibility(View.GONE);
                    }

                    if (localView11 != null) {
                        localView11.setVisibility(View.GONE);
                    }

                    if (localTextView7 != null) {
                        localTextView7.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // The progress dialog starts the lookup for pendingItem: a live stream uses
            // StreamInfoTask unless its URI already returned nothing, an asset uses AssetInfoTask
            // on a descriptor from getAssets, and other items use RemoteInfoTask. The listeners
            // pass each result to showTrackInfo.
            final AudioItem pendingItemValue = pendingItem;
            if (pendingItemValue != null) {
                if (pendingItemValue.type.isLiveStream()) {
                    if (isNewHtml(pendingItemValue.uri)) {
                        pendingItem = pendingItemValue;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                // A null or empty result records the URI, so the next request for
                                // this stream skips the lookup and shows empty metadata.
                                if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                                    lastBadHtml = pendingItemValue.uri;
                                }
                                showTrackInfo(pendingItemValue, metadata);
                            }
                        });
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItemValue.uri});
                    } else {
                        showTrackInfo(pendingItemValue, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = pendingItemValue;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadata(StreamMetadata metadata) {
                            showTrackInfo(pendingItemValue, metadata);
                        }
                    };
                    if (pendingItemValue.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String path = pendingItemValue.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The playlist folder prefixes the asset path; folder radio and URI
                            // a.mp3 open radio/a.mp3.
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException iOException) {
                            // If the asset cannot be opened, the dialog still shows the item's own
                            // title and description, posted so it runs after the current dialog
                            // preparation.
                            iOException.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio87541.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        String str = pendingItemValue.description;
                                        Radio87541.this.trackInfoShoutcast = "";
                                        Radio87541.this.trackInfoTitle = pendingItemValue.title;
                                        Radio87541.this.trackInfoArtist = "";
                                        Radio87541.this.trackInfoAlbum = "";
                                        Radio87541.this.trackInfoYear = "";
                                        Radio87541.this.trackInfoDescription = str;
                                        Radio87541.this.trackInfoScrollY = 0;
                                        Radio87541.this.showingTrackInfo = true;
                                        Radio87541.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{pendingItemValue.uri});
                    }
                }
            } else {
                // Nothing to look up, so the progress dialog is removed once the current
                // showDialog call has returned.
                if (handler != null)
                    handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu) {
        return super.onPrepareOptionsMenu(paramMenu);
    }
    /**
     * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and act only on a granted first result;
     * the pending request is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingRequestValue, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingRequestValue, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingRequestValue, 4);
                }
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }
    /**
     * For an expandable list, an EXPANDED manager status triggers a new expansion and SAVED a
     * one-day load; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio87541_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configRetained is set here and cleared again in onPause.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read back in onCreate; the description scroll offset is captured only
        // while the info dialog is showing.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * Binds AudioService with a START action unless it is bound or a bind is pending, binds the
     * cache service, registers the three local receivers when absent, and syncs the controls. On a
     * first start syncPlaybackUi returns at once because the service has not connected yet;
     * onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);

        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent localIntent1 = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            localIntent1.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(localIntent1, this.audioServiceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            localIntentFilter1.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter1.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            localIntentFilter1.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            localIntentFilter1.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            localIntentFilter1.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            localIntentFilter3.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            localIntentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter localIntentFilter4 = new IntentFilter("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter4.addAction("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter4.addAction("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter4.addAction("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter4.addAction("com.mivorio.dev278432.app416902.Radio87541.PlaylistManager.broadcast.ERROR");
            localIntentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter4);
            }
        }
        syncPlaybackUi();
    }
    /**
     * Undoes onStart: saves an expandable list unless the manager is saving or expanding, cancels
     * the cache sync, unbinds and resets the flags so the next onStart binds again, and
     * unregisters and clears the receivers so they are recreated. Cached views are dropped so they
     * are looked up again, and the refresh spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Radio87541_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }
    /**
     * A vibrant colour of -1 means none, so the controls keep their background and only the tint
     * is refreshed; a -1 colorOnPrimary makes applyThemeColor derive the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int colorOnPrimary) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (localLinearLayout != null) {
                localLinearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(colorOnPrimary);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int paramInt) {
        if (paramInt < 0) {
            return;
        }
        playTrack(paramInt);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87541");
    }
    /**
     * Builds a row's menu with the row index as item id and the action as group id, matching
     * onContextItemSelected. Track info needs an existing item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((this.ringtoneAllowed) && (isPhoneAvailable()))
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (this.alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void getAd() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void setTrackInfoText() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void updateStatusStripe() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup first, so the progress dialog's cancel handler no longer finds a
     * task, then posts the UI work. With metadata the title gains the song title after a blank
     * line, so Station and Tune give Station, an empty line, then Tune, and the shoutcast section
     * lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * cleared in every case.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String str;
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (info != null && info != StreamMetadata.empty()) {
                        final String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        // A status of 0 shows offline and any other value online.
                        stringBuilder.append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        stringBuilder.append(separator);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}));
                        stringBuilder.append(separator);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}));
                        stringBuilder.append(separator);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}));
                        stringBuilder.append(separator);
                        stringBuilder.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        str = stringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        str = "";
                    }
                    trackInfoShoutcast = str;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }

    }
}
