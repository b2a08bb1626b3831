/*
 * An Android screen that shows a radio playlist, plays its tracks through a bound AudioService,
 * and shows track-info dialogs. The playlist is built directly from resource arrays, or it is
 * loaded or expanded by the Radio83206_PlaylistManager service, which answers through local
 * broadcasts. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes all of it. Those receivers and the ServiceConnection callbacks share the activity's
 * fields (playlist, audioService, cached views, status text) to keep the title, the time text and
 * the play/pause buttons in step with the service. Context-menu actions share a track or set it as
 * a ringtone, notification or alarm sound, after write-settings and storage permission checks that
 * are carried over dialogs, the settings screen and permission results.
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
 * Serves as the click listener for the player buttons, and as both the item-click and context-menu
 * listener of PlaylistAdapter2; updateAdapter passes the activity in all three roles when it
 * creates the adapter.
 */
public class Radio83206 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.getLabelId, and it is passed to
     * AppLabels.getLabel to build the fallback share text when a track yields nothing to share.
     */
    int accentColor = -1;
    private boolean alarmAllowed = false;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Playlist index to start once both the playlist and the service exist, or -1 for none; taken
     * from the AutoPlayTrack intent extra on a fresh launch, and consumed by whichever of
     * updateAdapter or onServiceConnected reaches it first.
     */
    private int autoPlayTrack = -1;
    private boolean blinkVisible = false;
    /**
     * Set by mConnection once the AudioService is connected, and cleared in onStop after unbinding
     * or when the service disconnects; playTrack binds again only while it is false.
     */
    private boolean bound = false;
    private boolean cacheBound;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private int displayRotation = -1;
    private boolean notificationAllowed = false;
    private CacheListener pendingLoader;
    private ImageButton playButton;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private boolean ringtoneAllowed = false;
    private PlaylistManagerReceiver receiver;
    private SeekBar seekBar;
    private boolean shareAllowed = true;
    private boolean shareIconEnabled = true;
    private AudioServiceReceiver srvcReceiver;
    private SetRingtoneReceiver srngtnReceiver;
    private ImageButton stopButton;
    private int swatchColor;
    private CacheSyncTask syncTask;
    private TextView trackTitleView;
    private static boolean initialized = true;
    /**
     * One shared instance for every Radio83206 object; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved under StatusText and compared with the no_track string by the receivers.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Vertical scroll of the description scroll view in the info dialog; captured in
     * onSaveInstanceState and reapplied in a posted runnable by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * carried across recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; onContextItemSelected sets it before showing progress
     * dialog 3, and onPrepareDialog reads it to pick the lookup task; saved under GettingTrackInfo
     * so a recreated screen can resume the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that hasNewHtml compares against; when the pending live stream's URI equals it, no
     * stream lookup is started. Restored from and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for manager expansion; it decides whether onCreate loads
     * through the manager, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; makes track 0 start once when
     * nothing else asked for a specific track.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or the
     * refresh action is not needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Request code 1, 2 or 3 for ringtone, notification or alarm, paired with the playlist
     * position in pendingTrackPosition; -1 in both means nothing pending. They survive the
     * rationale dialog, the write-settings screen and the permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still on its way.
     */
    private boolean binding = false;
    /**
     * Created with the activity, so runnables posted here run on its looper; showTrackInfo and the
     * lookup error path use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions through the
     * local broadcast manager, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player controls; onStart registers it for the
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState valueOf;
            String action = intent.getAction();
            // Broadcasts are ignored unless this screen's playlist is the one the service is
            // playing, so another screen's playback never changes these controls.
            if (!Radio83206.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other name.
                valueOf = AudioService.PlaybackState.valueOf(stringExtra);
                switch (valueOf) {
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        Radio83206.this.updateNowPlayingUi();
                        Radio83206.this.updatePlayPauseButtons(true);
                        // Stopping the blink and forcing VISIBLE keeps the time text from staying
                        // hidden if the blink was halfway through when playback resumed.
                        if (Radio83206.this.blinkTimer != null && Radio83206.this.currentTimeView != null) {
                            Radio83206.this.blinkTimer.stop();
                            Radio83206.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio83206.this.updatePlayPauseButtons(false);
                        // While paused, the blink timer toggles the time text on each tick;
                        // Playing, Stopped and Preparing stop it again.
                        if (Radio83206.this.blinkTimer != null) {
                            Radio83206.this.blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // before being reset to 0.
                        if (Radio83206.this.seekBar == null) {
                            Radio83206.this.seekBar = (SeekBar) Radio83206.this.findViewById(R.id.seekbar);
                        }
                        if (Radio83206.this.seekBar != null) {
                            Radio83206.this.seekBar.setProgress(0);
                        }
                        Radio83206.this.setTimeText("0:00");
                        Radio83206.this.updatePlayPauseButtons(false);
                        if (Radio83206.this.blinkTimer != null && Radio83206.this.currentTimeView != null) {
                            Radio83206.this.blinkTimer.stop();
                            Radio83206.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text,
                        // so that placeholder is kept.
                        if (Radio83206.this.statusText != null && !Radio83206.this.statusText.equals(Radio83206.this.getString(R.string.no_track))) {
                            Radio83206.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title is taken straight from the service, and the
                        // pause button shows because true is passed.
                        if (Radio83206.this.audioService != null) {
                            Radio83206.this.setTrackTitle(Radio83206.this.audioService.getNowPlayingText());
                        }
                        Radio83206.this.updatePlayPauseButtons(true);
                        if (Radio83206.this.blinkTimer != null && Radio83206.this.currentTimeView != null) {
                            Radio83206.this.blinkTimer.stop();
                            Radio83206.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio83206.this.seekBar != null) {
                            Radio83206.this.seekBar.setProgress(0);
                        }
                        Radio83206.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn so the list shows the new state of
                // the current track.
                RecyclerView.Adapter adapter = Radio83206.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio83206.this.seekBar != null) {
                    // The seek bar and the time text get the same SEEK_POSITION value; if the
                    // extra is missing, 0 is used and the time shows TimeFormatter's form of 0.
                    int intExtra = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    Radio83206.this.seekBar.setProgress(intExtra);
                    Radio83206.this.setTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                isTimeDisplayEnabled();
                // Without a seek bar only the time text is updated from the position extra.
                Radio83206.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0)));
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // An empty or missing text becomes the no_track string. A non-empty text is
                // replaced by "" when the service is stopped and the title is not already
                // no_track; for example, a late text arriving after Stop leaves the title blank.
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio83206.this.getString(R.string.no_track);
                } else if (Radio83206.this.audioService != null && Radio83206.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio83206.this.statusText != null && !Radio83206.this.statusText.equals(Radio83206.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio83206.this.setTrackTitle(text);
                return;
            }
            // Track changes need no handling here; the STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED
            // broadcasts refresh the screen.
            if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a missing one leaves the title as
                // it was.
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Radio83206.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's replies. LOADED installs and saves the loaded playlist,
     * NOT_LOADED starts an expansion, EXPANDED installs the expanded playlist, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus valueOf;
            String action = intent.getAction();
            boolean equals = "com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (!equals) {
                if (!"com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    if ("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Decided before this.playlist is replaced: hand the new playlist to the
                        // service only if the service is bound and it holds either no playlist or
                        // one the same as the old one, so another screen's playback is not taken
                        // over.
                        boolean z = Radio83206.this.audioService != null && (Radio83206.this.audioService.getPlaylist() == null || Radio83206.this.audioService.getPlaylist().isSameAs(Radio83206.this.playlist));
                        // The repeat mode is always reset to OFF, while shuffle comes from the
                        // stored preference.
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode playlistMode = Radio83206.this.getPlaylistMode();
                        // The manager publishes its result through a static holder; when it is
                        // null nothing changes here except the refresh animation, which stops
                        // below.
                        Playlist currentPlaylist = Radio83206_PlaylistManager.getCurrentPlaylist();
                        if (currentPlaylist != null) {
                            Radio83206.this.playlist = currentPlaylist;
                            Radio83206.this.playlist.repeatMode = repeatMode;
                            Radio83206.this.playlist.shuffleMode = playlistMode;
                            Radio83206.this.syncPlaylist(Radio83206.this.playlist);
                            Radio83206.this.updateAdapter();
                            // playerType 3 is the value this screen always gives the service
                            // whenever it hands over its playlist.
                            if (z) {
                                Radio83206.this.audioService.setPlaylist(Radio83206.this.playlist);
                                Radio83206.this.audioService.playerType = 3;
                            }
                            isCacheEnabled();
                        }
                        // The animation stops whether or not a playlist came back, so it never
                        // keeps running after an expansion reply.
                        Radio83206.this.stopRefreshAnimation();
                        return;
                    } else if ("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    } else {
                        if ("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.ERROR".equals(action)) {
                            // The STATUS extra must name a PlaylistStatus constant; only
                            // ERROR_EXPANDING has an effect, other statuses and a missing extra
                            // are ignored.
                            String stringExtra = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                            if (stringExtra != null) {
                                valueOf = PlaylistStatus.valueOf(stringExtra);
                                switch (valueOf) {
                                    case ERROR_EXPANDING:
                                        Radio83206.this.stopRefreshAnimation();
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                        return;
                    }
                }
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                Radio83206.this.expandPlaylist();
                return;
            }
            // Same handover test as for EXPANDED, again made against the playlist being replaced.
            boolean z2 = Radio83206.this.audioService != null && (Radio83206.this.audioService.getPlaylist() == null || Radio83206.this.audioService.getPlaylist().isSameAs(Radio83206.this.playlist));
            Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode playlistMode2 = Radio83206.this.getPlaylistMode();
            Playlist currentPlaylist2 = Radio83206_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist2 != null) {
                Radio83206.this.playlist = currentPlaylist2;
                Radio83206.this.playlist.repeatMode = repeatMode2;
                Radio83206.this.playlist.shuffleMode = playlistMode2;
                Radio83206.this.syncPlaylist(Radio83206.this.playlist);
                Radio83206.this.updateAdapter();
                // A loaded playlist is written straight back to the same JSON file through the
                // manager.
                Radio83206.this.savePlaylist();
                if (z2) {
                    Radio83206.this.audioService.setPlaylist(Radio83206.this.playlist);
                    Radio83206.this.audioService.playerType = 3;
                }
                isSeekBarEnabled();
                isTimeDisplayEnabled();
                Radio83206.this.updateNowPlayingUi();
                // A track left paused on this playlist starts the time blink again, which a fresh
                // load would otherwise leave steady.
                if (Radio83206.this.audioService != null && Radio83206.this.isPlaylistActive() && Radio83206.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio83206.this.blinkTimer != null) {
                        Radio83206.this.blinkTimer.start();
                    }
                }
                isCacheEnabled();
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * what the service plays; returns true when any record changed so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio83206 owner = null;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... voidArr) {
            Playlist playlist = this.owner.playlist;
            boolean z = false;
            // The pass needs both a playlist and a bound cache service; without them it reports no
            // change.
            if (playlist != null && this.owner.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    // When the service plays another playlist, playingItem is the empty item, so
                    // no row matches and no row is marked as playing.
                    boolean playlistActive = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem playingItem = playlistActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    z = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean matches = item.isSameAs(playingItem);
                            if (this.owner.audioCacheService.isInCache(str)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(str);
                                // A record marked complete is demoted when the cache is
                                // unavailable or its file is gone, so a deleted file is no longer
                                // shown as downloaded.
                                if (cacheItem.complete) {
                                    if (!cacheAvailable || !Radio83206.hasCachedFile(this.owner, cacheItem.fileName)) {
                                        this.owner.audioCacheService.setComplete(str, false);
                                        z = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && Radio83206.hasCachedFile(this.owner, cacheItem.fileName)) {
                                        this.owner.audioCacheService.setComplete(str, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(str, CacheItem.CacheState.NONE);
                                    }
                                    z = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!playlistActive || !matches)) {
                                    this.owner.audioCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                                    z = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves the
                            // record as it was.
                            if (playlistActive && matches) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState status;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        cacheService = this.owner.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.owner.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.owner.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(str, status);
                                z = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback marks are
                    // touched.
                    int size2 = this.owner.playlist.size();
                    z = false;
                    for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                        AudioItem item = this.owner.playlist.getItem(i2);
                        if (item != null) {
                            String str2 = item.uri;
                            if (this.owner.audioCacheService.isInCache(str2)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(str2);
                                if (cacheItem.complete) {
                                    if (cacheAvailable && Radio83206.hasCachedFile(this.owner, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setComplete(str2, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && Radio83206.hasCachedFile(this.owner, cacheItem.fileName)) {
                                        this.owner.audioCacheService.setComplete(str2, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(str2, CacheItem.CacheState.NONE);
                                    }
                                }
                                z = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            return Boolean.valueOf(z);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            // Rows are redrawn only when the pass finished, changed something and the list still
            // exists.
            if (!isCancelled() && bool.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Fixed feature switches of this screen.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Builds "title (artist, album, year)" with the empty parts left out; for example title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and only year "1999" gives
     * "Song (1999)". A remote item gets " " plus its URI appended. Without a title the URI alone
     * is used; a null item yields "". The result is wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem audioItem) {
        StringBuilder sb;
        String str;
        StringBuilder sb2;
        String str2 = "";
        if (audioItem != null) {
            String str3 = audioItem.title;
            if (str3 != null && str3.length() > 0) {
                String str4 = audioItem.artist;
                String str5 = audioItem.album;
                String str6 = audioItem.year;
                boolean z = str4 != null && str4.length() > 0;
                boolean z2 = str5 != null && str5.length() > 0;
                boolean z3 = str6 != null && str6.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (z || z2 || z3) {
                    str3 = str3 + " (";
                    if (z) {
                        str3 = str3 + str4;
                        if (z2) {
                            str3 = str3 + ", " + str5;
                        }
                        if (z3) {
                            sb2 = new StringBuilder();
                            sb2.append(str3);
                            str = ", ";
                            sb2.append(str);
                            sb2.append(str6);
                            str3 = sb2.toString();
                        }
                    } else {
                        if (z2) {
                            str3 = str3 + str5;
                            if (z3) {
                                sb = new StringBuilder();
                                sb.append(str3);
                                str = ", ";
                                sb.append(str);
                                sb.append(str6);
                                str3 = sb.toString();
                            }
                        } else if (z3) {
                            sb = new StringBuilder();
                            sb.append(str3);
                            str = str6;
                            sb.append(str);
                            str3 = sb.toString();
                        }
                    }
                    str3 = str3 + ")";
                }
                // For remote items the URI follows the text after one space; the space is skipped
                // when the text before it is empty.
                str2 = audioItem.isRemote() ? (str3.length() > 0 ? str3 + " " : str3) + audioItem.uri : str3;
            } else {
                // A titleless item falls back to its URI, and to "" when the URI is empty too.
                String str7 = audioItem.uri;
                if (str7 != null && str7.length() > 0) {
                    str2 = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{str2});
    }

    /**
     * Takes request code i (1 ringtone, 2 notification, 3 alarm) and playlist position i2. With
     * storage write permission granted it acts at once; otherwise it asks the system directly, or
     * first shows a rationale dialog. The pending pair is recorded first so the permission result,
     * the rationale dialog and onActivityResult can pick it up.
     */
    private void setAsSoundWithPermission(final int i, final int i2) {
        this.pendingPermissionRequest = i;
        this.pendingTrackPosition = i2;
        int checkSelfPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due;
            // otherwise the request goes straight out with i as its request code.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
                return;
            }
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i4) {
                    // showConfirmDialog passes this listener to both buttons, so -1 (positive)
                    // sends the permission request and -2 (negative) or any other button drops the
                    // pending pair.
                    switch (i4) {
                        case -2:
                            Radio83206.this.pendingPermissionRequest = -1;
                            Radio83206.this.pendingTrackPosition = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Radio83206.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio83206.this.pendingPermissionRequest);
                            return;
                        default:
                            Radio83206.this.pendingPermissionRequest = -1;
                            Radio83206.this.pendingTrackPosition = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Radio83206.this.pendingPermissionRequest = -1;
                    Radio83206.this.pendingTrackPosition = -1;
                }
            });
            return;
        }
        int i3;
        // Request codes map to sound types 1→1, 2→2, 3→4, the types getSoundTypeName accepts; any
        // other code does nothing.
        switch (i) {
            case 1:
                i3 = 1;
                break;
            case 2:
                i3 = 2;
                break;
            case 3:
                i3 = 4;
                break;
            default:
                i3 = -1;
                break;
        }
        if (i3 != -1) {
            setTrackAsSound(i2, i3);
        }
        // The pair is cleared once it has been acted on, so a later permission result or settings
        // return cannot repeat it.
        this.pendingPermissionRequest = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks the manager to load the saved playlist JSON no older than j milliseconds; onCreate
     * passes 86400000 (24 hours) or 0 when a track-info dialog is being restored. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.action.LOAD", null, this, Radio83206_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83206_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void hideLoadingDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a lookup result, clears the lookup state, then on the handler removes progress
     * dialog 3, fills the trackInfo fields and shows info dialog 2, which onPrepareDialog fills
     * from those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        // The dialog work is posted because this runs from task listener callbacks.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String str;
                    Radio83206.this.removeDialog(3);
                    // Only real metadata (not the shared empty instance) adds a status block; a
                    // stream song title is appended below the item title after a blank line.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String str2 = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Radio83206.this.trackInfoTitle = audioItem.title + str2 + str2 + streamMetadata.getSongTitle();
                        } else {
                            Radio83206.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status counts as online; the block then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String string = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        str = (string + str2) + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)}) + str2 + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata.peakListeners)}) + str2 + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata.maxListeners)}) + str2 + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata.bitrate)});
                    } else {
                        Radio83206.this.trackInfoTitle = audioItem.title;
                        str = "";
                    }
                    Radio83206.this.trackInfoShoutcast = str;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    Radio83206.this.trackInfoArtist = "";
                    Radio83206.this.trackInfoAlbum = "";
                    Radio83206.this.trackInfoYear = "";
                    Radio83206.this.trackInfoDescription = audioItem.description;
                    Radio83206.this.trackInfoScrollY = 0;
                    Radio83206.this.showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills dialog 2 only
                    // while it is true.
                    Radio83206.this.showDialog(2);
                    Radio83206.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the button code
     * passed to onClick.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only when the service is bound, a playlist is loaded, and the service's playlist is the
     * same as this one.
     */
    private boolean isPlaylistActive() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only when z
     * is true and this playlist is the service's.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = z && isPlaylistActive();
        if (this.playButton == null) {
            // The buttons live in the layout inflated from the ViewStub, so they are looked up
            // lazily and may be missing.
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and the file at the
     * service's cached path exists; static so CacheSyncTask can call it with its owner.
     */
    private static boolean hasCachedFile(Radio83206 radio, String str) {
        return (radio.audioCacheService == null || str == null || str.length() <= 0 || !new File(radio.audioCacheService.getCachedPath(str)).exists()) ? false : true;
    }

    /**
     * False for a null URI or for the URI in lastBadHtml; onPrepareDialog runs a stream lookup
     * only when this is true and otherwise shows the dialog without metadata.
     */
    private boolean hasNewHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not write system settings: records the pending pair and, on OK, opens
     * the system write-settings screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int i, final int i2) {
        this.pendingPermissionRequest = i;
        this.pendingTrackPosition = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i3) {
                // Negative (-2) and any button other than positive (-1) drop the pending request.
                if (i3 != -2) {
                    if (i3 == -1) {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        Radio83206.this.startActivityForResult(intent, 50);
                        return;
                    }
                    Radio83206.this.pendingPermissionRequest = -1;
                    Radio83206.this.pendingTrackPosition = -1;
                    return;
                }
                Radio83206.this.pendingPermissionRequest = -1;
                Radio83206.this.pendingTrackPosition = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio83206.this.pendingPermissionRequest = -1;
                Radio83206.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(str);
            this.toast.show();
        }
    }

    /**
     * i is the primary color, or -1 to derive it from the toolbar theme; when that theme attribute
     * is missing, primaryColor keeps its earlier value. The primary color tints the play, pause
     * and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int resolveAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolveAttr));
                this.primaryColor = i;
            }
        } else {
            this.primaryColor = i;
        }
        // The secondary color defaults to the primary and is derived from it when the toolbar
        // theme exists.
        this.secondaryColor = this.primaryColor;
        int resolveAttr2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolveAttr2), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Position i and sound type i2 (1 ringtone, 2 notification, 4 alarm) go through these checks
     * in order: storage mounted, playlist present, valid index, item present, not a live stream,
     * telephony present for a ringtone; the first failed check shows its own toast.
     */
    private void setTrackAsSound(int i, int i2) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(i)) {
                    item = this.playlist.getItem(i);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(i2)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || i2 != 1) {
                        // SetRingtoneService does the work with the item, the playlist's folder
                        // and the type, and reports through the broadcasts SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", i2);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(i2)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so the saved state and the receivers
     * still see it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Makes track i current, hands this playlist to the service and sends a play intent with
     * TRACK_INDEX. The item is read from the adapter, so recyclerView must already exist, and
     * nothing is sent when the item or the service is missing.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        // The adapter is assumed to be the PlaylistAdapter2 that updateAdapter installs.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi take the title from the
            // service again, since it sets the title only while the view is unset.
            this.trackTitleView = null;
            // When not bound yet, the same intent binds (BIND_AUTO_CREATE), and onServiceConnected
            // refreshes the controls later.
            if (!this.bound) {
                this.binding = true;
                bindService(intent, this.mConnection, 1);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; 3 and every other value throw, so request code
     * 3 must be mapped to type 4 first.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager, which also saves
     * the result to the JSON file. A shell playlist with path, modes and owner is published first
     * as the manager's current playlist; the reply is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83206_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio83206/radio_playlist_44";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // The intent carries only resource IDs and the file name, so the shell playlist must be in
        // the static holder before the service starts.
        Radio83206_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83206_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83206_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83206_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83206_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83206_playlist.json");
        // Saving after expanding is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs this.playlist in the list, restores the saved scroll, then runs any pending
     * autoplay. Autoplay starts when the service is active, or paused on another playlist;
     * autoPlayTrack wins over autoPlayPending. Without the playlist or the service the autoplay is
     * left for onServiceConnected.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the activity in all three listener roles; later
        // calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, R.layout.audio_list_row_radio83206));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            // For example, AutoPlayTrack 2 on a running service plays track 2; the field is reset
            // to -1 whether or not it played, so it runs at most once.
            if (this.autoPlayTrack >= 0) {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(this.autoPlayTrack);
                }
                // The autoPlayTrack branch falls through to clear autoPlayPending as well, so
                // track 0 is not also started.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isSameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !isSameAs2)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending this returns before the flag reset below.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Request codes 1, 2 and 3 resume the pending action as sound types 1, 2 and 4 when the first
     * result is a grant; a denial, or an empty result from an interrupted request, does nothing.
     * Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        // The pending pair is cleared after every result, including codes this screen did not
        // send.
        this.pendingPermissionRequest = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; a valid tap plays
     * the track and logs a Radio/Play event.
     */
    @Override
    public void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83206");
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; it must be a ShuffleMode constant name or valueOf throws.
     * Without one the mode comes from the playlist, then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist (possibly the same object),
     * stores its name under PLAYLIST_MODE, and toasts str when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast.
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Reads listIndex from this activity's own preferences file, separate from the shared file
     * used by getPrefs.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
     * current index. Nothing is written before the layout manager exists.
     */
    private void saveListState() {
        int i = 0;
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored instead.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition != -1) {
                i = findFirstCompletelyVisibleItemPosition;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, then stores its name under
     * REPEAT_MODE and toasts str when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears the deferred flag.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it is created.
            this.progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared too, so a later onCreateOptionsMenu cannot restart an animation
     * that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Refreshes title, time and play/pause from the service, but only when this playlist is the
     * active one; otherwise the controls are left as they are.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlaylistActive()) {
            if (!this.audioService.isStopped()) {
                // The title is taken from the service only while the cached view is unset, which
                // is the case on first use, after playTrack and after onStop.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // A position of -1 shows as "0:00"; any other value goes through
                // TimeFormatter.format.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // While playing, progressUpdater is scheduled one second ahead and then
                    // reschedules itself.
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves this.playlist to the JSON file through the manager; the playlist itself travels
     * through the manager's static holder, not the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.action.SAVE", null, this, Radio83206_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83206_playlist.json");
        // The holder must be set before startService, since the manager reads it when handling
        // SAVE.
        Radio83206_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * Inflates the options menu, pins the share item to the action bar or removes it, and keeps
     * the refresh item only when needRefreshAction is set; a refresh animation requested before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareIconEnabled starts true and is not changed in this class, so the share item is
        // pinned rather than removed.
        if (this.shareIconEnabled) {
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
        // Only with needRefreshAction does the refresh item stay; otherwise refreshMenuItem is
        // null and the start and stop helpers do nothing.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the return from the write-settings screen; if writing is now allowed and
     * a pair is pending, the flow resumes at the storage-permission step, otherwise the pair is
     * dropped. super is always called.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackPosition != -1) {
                    setAsSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackPosition);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Handles refresh, repeat, share, shuffle and stop items. It returns true when handled, so
     * super sees an item only when it is unhandled; the shuffle items set the mode and still fall
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String str;
        boolean z;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                z = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83206");
                z = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.share: {
                String str2 = "";
                // When the service is missing or not stopped, the playlist's current item is
                // shared; when the service is stopped, its now-playing text is used, skipped when
                // it equals no_track, with a remote item's URI appended after one space.
                if (this.audioService == null || !this.audioService.isStopped()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        str2 = formatTrackText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str2 = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str2.length() > 0) {
                            str2 = str2 + " ";
                        }
                        str2 = str2 + currentItem.uri;
                    }
                }
                // Empty text falls back to listening_to with the app label.
                if (str2.length() == 0) {
                    str = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.accentColor)});
                } else {
                    str = str2;
                }
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent2);
                z = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                // Shuffle items report false, so the superclass also receives them after the mode
                // is set.
                z = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                z = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            default:
                z = false;
                break;
        }
        // An unhandled item, or a repeat item chosen while no playlist is loaded, goes to the
        // superclass.
        return z || super.onOptionsItemSelected(item);
    }

    /**
     * Routes the player controls. Play, pause and stop go to the service and do nothing while it
     * is unbound. Prev and next go through the service for the active playlist, else move this
     * playlist's own cursor. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes from the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83206");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next only move this list's cursor and
                // redraw the rows; nothing is sent to the service.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getPlaylistMode, so it follows
                // PLAYLIST_MODE even when this playlist differs.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap stores ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * The group ID encodes the action and the item ID the playlist position; onContextItemSelected
     * decodes both. This adds only groups 6 (info), 1 (ringtone), 2 (notification), 3 (alarm) and
     * 4 (share).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // Invalid positions get no menu entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound;
            // ringtoneAllowed, notificationAllowed and alarmAllowed start false and are not
            // changed in this class.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes context-menu choices: group 6 starts an info lookup, 1 to 3 set a sound, 4 shares,
     * and 11 to 19 handle download, playback, progress reset and cache deletion for the track at
     * the item-ID position. Groups not listed go to super; a Radio/Play event is logged for the
     * groups that start playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
        // Item ID -1 carries no playlist position, so the choice goes to the superclass.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Showing progress dialog 3 triggers onPrepareDialog, which starts the lookup for
            // pendingTrackItem.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null) {
                        this.pendingTrackItem = item3;
                        showDialog(3);
                    }
                }
                return true;
            }
            boolean logPlay = false;
            switch (groupId) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Without write-settings access the settings screen comes first;
                        // onActivityResult then resumes at setAsSoundWithPermission with the same
                        // code and position.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares formatTrackText for the item, or the app-label text when that is
                    // empty; a missing playlist or item shows an error toast instead.
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(itemId);
                            if (item2 != null) {
                                String text = formatTrackText(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.accentColor)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                // Downloads the track and plays it once done. The play intent, and a PendingIntent
                // for a playlist load, are packed into a PendingIntent handed to the cache
                // service, through the bound service or a DOWNLOAD intent when unbound. Live
                // streams and non-downloadable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // since PendingIntents with equal intents and the same code would be
                            // treated as one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83206_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio83206_PlaylistManager.createLoadIntent(this, "Radio83206_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent means playback could not be queued, so an error
                            // toast is shown instead.
                            if (service != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                logPlay = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, through the bound cache service or a DOWNLOAD intent
                // with AUTOPLAY false when unbound.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.audioCacheService.requestDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Cancelling works only with the cache service bound; otherwise the choice is
                // ignored.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    logPlay = true;
                    break;
                // Pause (16) and stop (17) act only when the item is the current track of the
                // active playlist; for any other row nothing is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Resets the saved position: for the current track of the active playlist the
                // service position and the cache progress are reset, for others only the cache
                // progress; rows are redrawn only if something was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached download through the bound service, or a DELETE intent when
                // unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService == null) {
                                Intent intent2 = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                                startService(intent2);
                            } else {
                                this.audioCacheService.deleteDownload(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            if (logPlay) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83206");
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the player controls and the list, restores saved dialog and title state, reads
     * autoplay requests, then starts or awaits the playlist. An expandable playlist is loaded
     * through the manager; a plain one is built from the resource arrays at once. If the manager
     * is already loading, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83206_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ID from their own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppLabels.getLabelId(this);
        }
        boolean gettingTrackInfo;
        // Keys read here must match those written in onSaveInstanceState.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved counts as getting track info,
            // which below turns the playlist max age into 0.
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack, so a rotation does not start the track
            // again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch from a notification sets it false, so opening the screen
        // does not start track 0.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is already loading, its broadcast will deliver the playlist, so none is
        // requested or built here.
        if (!Radio83206_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83206_track_types, R.array.Radio83206_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when an info dialog is being restored.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio83206/radio_playlist_44";
                Playlist.PlaylistExpander withTracks = playlistExpander.addTracks(this, R.array.Radio83206_track_files, R.array.Radio83206_track_titles, R.array.Radio83206_track_descriptions, R.array.Radio83206_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                // The service is not bound yet at this point, so updateAdapter installs the list
                // and leaves autoplay to onServiceConnected.
                updateAdapter();
            }
        } else {
            // On a fresh start the expandable flag is still worked out so the refresh item is
            // shown.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83206_track_types, R.array.Radio83206_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio83206_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (lookup progress); any other ID goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        Radio83206.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio83206.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // An indeterminate progress dialog shown while the lookup task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the task, drops the pending item and removes the dialog, so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio83206.this.trackInfoTask != null) {
                            Radio83206.this.trackInfoTask.cancel(true);
                            Radio83206.this.trackInfoTask = null;
                            Radio83206.this.pendingTrackItem = null;
                            Radio83206.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields and hides a section whose text is
     * empty. For dialog 3, starts the lookup for pendingTrackItem: a stream lookup for live
     * streams, an asset lookup for bundled files, a remote lookup otherwise.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
            View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider line and text of each section are shown or hidden together; the
            // same pattern repeats for album, year, the stream block and the description.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
            TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
                if (findViewById4 != null) {
                    findViewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            } else {
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.VISIBLE);
                }
                if (findViewById4 != null) {
                    findViewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
            TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (findViewById5 != null) {
                    findViewById5.setVisibility(View.GONE);
                }
                if (findViewById6 != null) {
                    findViewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            } else {
                if (findViewById5 != null) {
                    findViewById5.setVisibility(View.VISIBLE);
                }
                if (findViewById6 != null) {
                    findViewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (findViewById7 != null) {
                    findViewById7.setVisibility(View.GONE);
                }
                if (findViewById8 != null) {
                    findViewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            } else {
                if (findViewById7 != null) {
                    findViewById7.setVisibility(View.VISIBLE);
                }
                if (findViewById8 != null) {
                    findViewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
            TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (findViewById9 != null) {
                    findViewById9.setVisibility(View.GONE);
                }
                if (findViewById10 != null) {
                    findViewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (findViewById9 != null) {
                findViewById9.setVisibility(View.VISIBLE);
            }
            if (findViewById10 != null) {
                findViewById10.setVisibility(View.VISIBLE);
            }
            if (textView6 != null) {
                textView6.setText(this.trackInfoDescription);
                textView6.setVisibility(View.VISIBLE);
                // Restoring the scroll is posted so it runs after the new text has been laid out.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Radio83206.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (i == 3) {
            // A null item, as when a dialog comes back without a pending item, just clears
            // showingTrackInfo on the handler.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams get a stream-metadata lookup only when hasNewHtml allows it;
                // otherwise the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask.DownloadListener2 streamInfoHandler = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onMetadata(StreamMetadata streamMetadata) {
                                Radio83206.this.showTrackInfo(audioItem, streamMetadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // This listener ignores what the task returns and passes empty metadata, so
                // non-stream items show only title and description.
                TrackInfoTask.Listener trackInfoHandler = new TrackInfoTask.Listener() {
                    @Override
                    public void onMetadata(StreamMetadata streamMetadata) {
                        Radio83206.this.showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                };
                // Assets open through the AssetManager, with the playlist folder prefixed when it
                // is non-empty; for example folder "f" and URI "a.mp3" open "f/a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoHandler);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String str = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            str = folder + "/" + str;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio83206.this.removeDialog(3);
                                    Toast.makeText(Radio83206.this, getString(R.string.error_playing_track, new Object[]{audioItem.uri}), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHandler);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio83206.this.showingTrackInfo = false;
                    }
                });
            }
        }
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears the
     * screen down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves scroll position and playlist cursor every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * For expandable playlists, refreshes the ad and then re-syncs with the manager's last status:
     * EXPANDED re-runs the expansion, SAVED reloads with the 24-hour max age, any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83206_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a non-configuration instance is being retained; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, lookup and title state read back in onCreate. The scroll position is
     * captured only while the info dialog is up; otherwise it is not written, and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll view exists only inside the dialog view, so it can be read only while that
        // dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type, binds the audio and cache services, registers the three local
     * receivers once each, then updates the controls, which does nothing until the audio service
     * is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The binding flag keeps a second bind from being sent while the first connection is still
        // pending; flag 1 is BIND_AUTO_CREATE.
        if (!this.bound && !this.binding) {
            this.binding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, this.mConnection, 1);
        }
        // The cache service is bound whenever it is not connected; its callback sets cacheBound.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        // The receivers go through LocalBroadcastManager, so they only get broadcasts sent inside
        // this app process.
        if (this.srvcReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.srvcReceiver = new AudioServiceReceiver();
            if (this.srvcReceiver != null) {
                this.broadcastManager.registerReceiver(this.srvcReceiver, intentFilter);
            }
        }
        if (this.srngtnReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.srngtnReceiver = new SetRingtoneReceiver();
            if (this.srngtnReceiver != null) {
                this.broadcastManager.registerReceiver(this.srngtnReceiver, intentFilter2);
            }
        }
        if (this.receiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev278432.app416902.Radio83206.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.receiver = new PlaylistManagerReceiver();
            if (this.receiver != null) {
                this.broadcastManager.registerReceiver(this.receiver, intentFilter3);
            }
        }
        // Runs last so the controls reflect the service if it was already bound.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters every receiver, so the next onStart starts from a
     * clean state.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while one is running avoids a second SAVE for the same file.
        if (this.playlistExpandable && !Radio83206_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.bound) {
            unbindService(this.mConnection);
            this.bound = false;
            this.binding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.srvcReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.srvcReceiver);
            this.srvcReceiver = null;
        }
        if (this.srngtnReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.srngtnReceiver);
            this.srngtnReceiver = null;
        }
        if (this.receiver != null) {
            this.broadcastManager.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        // Dropping the cached views makes the next start look them up again and take the title
        // from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83206_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * i is a background color for the control bar, ignored when -1; i2 goes to applyThemeColors,
     * where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.swatchColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Connection to the AudioService. On connect it stores the service, refreshes the controls,
     * matches the playlists of screen and service, then runs any pending autoplay. A disconnect
     * clears only bound and keeps the last service reference.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is read from the binder's serviceRef; the null checks below cover a null
            // result.
            Radio83206.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio83206.this.bound = true;
            isTimeDisplayEnabled();
            Radio83206.this.updateNowPlayingUi();
            // A track left paused on this playlist resumes the time blink.
            if (Radio83206.this.audioService != null && Radio83206.this.isPlaylistActive() && Radio83206.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio83206.this.blinkTimer != null) {
                    Radio83206.this.blinkTimer.start();
                }
            }
            if (Radio83206.this.playlist != null && Radio83206.this.audioService != null) {
                Playlist playlist = Radio83206.this.audioService.getPlaylist();
                // When the service holds a non-empty playlist the same as this one, the activity
                // adopts the service's object so both share one cursor; a different playlist in
                // the service is left alone.
                if (playlist != null && playlist.size() != 0) {
                    // setAutoPlay gets false, the value isCacheEnabled always returns.
                    if (Radio83206.this.playlist.isSameAs(playlist)) {
                        Radio83206.this.playlist = playlist;
                        Radio83206.this.audioService.playerType = 3;
                        Radio83206.this.audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter2 playlistAdapter2 = (PlaylistAdapter2) Radio83206.this.recyclerView.getAdapter();
                        if (playlistAdapter2 != null) {
                            playlistAdapter2.setPlaylist(playlist);
                        }
                    }
                } else {
                    // With an empty or missing service playlist, this screen's playlist is handed
                    // over.
                    Radio83206.this.audioService.setPlaylist(Radio83206.this.playlist);
                    Radio83206.this.audioService.playerType = 3;
                    Radio83206.this.audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // autoPlayTrack wins over autoPlayPending, and both are cleared, so each launch
                // autoplays at most once.
                if (Radio83206.this.autoPlayTrack >= 0) {
                    Radio83206.this.playTrack(Radio83206.this.autoPlayTrack);
                    Radio83206.this.autoPlayTrack = -1;
                    Radio83206.this.autoPlayPending = false;
                    return;
                }
                if (Radio83206.this.autoPlayPending) {
                    Radio83206.this.playTrack(0);
                    Radio83206.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only bound is cleared, so the next playTrack binds again.
            Radio83206.this.bound = false;
        }
    };

    /**
     * On connect, switches the cache service to the shared audio_cache.dat file and hands it this
     * screen's Radio83206_cache.dat through mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio83206.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio83206.this.cacheBound = true;
            // switchFile runs before mergeAndDelete, so the merge goes into the shared file.
            Radio83206.this.audioCacheService.switchFile("audio_cache.dat");
            Radio83206.this.audioCacheService.mergeAndDelete("Radio83206_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio83206.this.cacheBound = false;
            Radio83206.this.pendingLoader = null;
            isCacheEnabled();
        }
    };

    // Brings the given playlist in line with what the audio service is playing.
    private void syncPlaylist(Playlist playlist) {
        // Does nothing without a bound service or a given playlist.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The equality test is against the field this.playlist, while the sameness test
                // below is against the argument; both branches still copy the service state and
                // hand the playlist over.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when its item is the service's current
                    // item; otherwise the current item is searched in the given playlist, first as
                    // an item, then by URI. For example, if index 5 no longer holds the current
                    // item but the given list has it at 2, index 2 becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the playlist's cursor where it was.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the cursor was not moved.
                playlist.playbackState = this.audioService.getState();
            }
            // The playlist goes to the service unless the sameness test above returned early.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Updates the time display once a second while the service is playing, and stops rescheduling
     * as soon as it is not.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio83206.this.audioService != null) {
                // With a seek bar, progress and time text both follow the service position; a
                // position of -1 shows "0:00".
                if (Radio83206.this.seekBar != null) {
                    int position = Radio83206.this.audioService.getPosition();
                    if (position != -1) {
                        Radio83206.this.seekBar.setProgress(position);
                        Radio83206.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio83206.this.seekBar.setProgress(position);
                        Radio83206.this.setTimeText("0:00");
                    }
                    if (Radio83206.this.audioService.isPlaying()) {
                        Radio83206.this.seekBar.postDelayed(Radio83206.this.progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the next tick is posted on
                // currentTimeView.
                isTimeDisplayEnabled();
                int position = Radio83206.this.audioService.getPosition();
                if (position != -1) {
                    Radio83206.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio83206.this.setTimeText("0:00");
                }
                if (Radio83206.this.audioService.isPlaying()) {
                    Radio83206.this.currentTimeView.postDelayed(Radio83206.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; the receivers start it on pause
     * and stop it, forcing the text visible, on play, stop and preparing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio83206.this.currentTimeView != null) {
                if (Radio83206.this.blinkVisible) {
                    Radio83206.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio83206.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio83206.this.blinkVisible = !Radio83206.this.blinkVisible;
            }
        }
    });
}
