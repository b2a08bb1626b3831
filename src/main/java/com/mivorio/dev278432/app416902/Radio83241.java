/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with a bound AudioCacheService for downloads. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of it, so the receiver and binding fields are
 * set only between those two calls. The playlist is either built at once from resource arrays or
 * obtained from Radio83241_PlaylistManager through LOAD and EXPAND intents. Those results come
 * back as broadcasts, and the receiver then swaps in the new playlist, syncs it with the service
 * and rebuilds the adapter. Playback commands go to the service as intents, and its state
 * broadcasts update the title, time, seek bar and play and pause buttons. Context-menu actions
 * cover a two-step track-info dialog, sharing, cache downloads and setting a ringtone through a
 * two-stage permission flow.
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
 * Lists the tracks of the radio playlist and controls their playback through the audio service.
 */
public class Radio83241 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    // Private constants
    private static final int     ID_RINGTONE          = 1;
    /**
     * The ID_ values are the group ids of context-menu entries, read back in
     * onContextItemSelected. The ringtone, notification and alarm ids are also passed as the
     * request code to requestPermissions, so onRequestPermissionsResult can switch on them. They
     * must stay distinct from each other.
     */
    private static final int     ID_NOTIFICATION      = 2;
    private static final int     ID_ALARM             = 3;
    private static final int     ID_SHARE             = 4;
    private static final int     ID_TRACK_INFO        = 6;
    private static final int     ID_DOWNLOAD_AND_PLAY = 11;
    private static final int     ID_DOWNLOAD          = 12;
    private static final int     ID_STOP_DOWNLOAD     = 13;
    private static final int     ID_PLAY              = 14;
    private static final int     ID_START             = 15;
    private static final int     ID_PAUSE             = 16;
    private static final int     ID_STOP              = 17;
    private static final int     ID_RESET             = 18;
    private static final int     ID_DELETE            = 19;
    /**
     * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra. getRingtoneTypeName maps
     * each of these three to a string and throws for any other value, so a new type needs a case
     * there too.
     */
    private static final int     TYPE_RINGTONE        = 1;
    private static final int     TYPE_NOTIFICATION    = 2;
    private static final int     TYPE_ALARM           = 4;
    /**
     * Request code for the system write-settings screen. It is matched only in onActivityResult,
     * which is a separate callback from onRequestPermissionsResult where the ID_ codes arrive.
     */
    private static final int     REQUEST_WRITE_SETTINGS = 50;
    /**
     * One file name for every LOAD, EXPAND and SAVE intent and for the load intent bundled into
     * download-and-play, so all of them read and write the same stored playlist.
     */
    private static final String  PLAYLIST_FILENAME    = "Radio83241_playlist.json";
    /**
     * The cache file that the cache connection passes to mergeAndDelete once the cache service is
     * bound.
     */
    private static final String  CACHE_FILENAME       = "Radio83241_cache.dat";
    /**
     * Used only as the label argument of the Analytics events logged on play and refresh.
     */
    private static final String  PLAYLIST_MANAGER_ID  = "Radio83241";
    /**
     * 1 * 24 * 60 * 60 * 1000 = 86,400,000. This is computed in int arithmetic and fits below
     * Integer.MAX_VALUE (2,147,483,647) before widening to long. Thirty days (2,592,000,000) would
     * overflow unless one factor were made a long.
     */
    private static final long    DEFAULT_MAX_AGE      = 1 * 24 * 60 * 60 * 1000; // 1 day in millisecs

    // Private classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every intent it receives.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track statuses with the files on
     * disk and with what the player is doing. doInBackground returns whether anything changed, and
     * onPostExecute refreshes the list only in that case. The activity field must be set before
     * execute, because doInBackground dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

        /**
         * Read from the background thread, so the activity's playlist and service fields are
         * accessed off the main thread during the pass.
         */
        Radio83241 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(final Object[] cacheStatuses) {
            // Loop through the playlist and ensure the cache map is in sync with the files in the cache
            boolean modified = false;
            // Both a playlist and a bound cache service are needed. Otherwise the task returns
            // false and the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network flags are read once per run, so every track in one pass is judged
                // under the same network state.
                final boolean isCacheAllowed = NetworkState.isAvailable();
                final boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
                // With an audio service, the pass also reconciles playing, streaming and paused
                // states. Without one, the else branch at 165 checks only file existence.
                if (activity.audioService != null) {
                    // When the service holds a different playlist, AudioItem.empty() stands in for
                    // the current item, so no track of ours counts as current and every stale
                    // PLAYING or STREAMING flag is reset below.
                    final boolean isSameActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isSameActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // isCancelled is tested each round, so onStop's cancel(true) ends the pass
                    // between tracks rather than after the whole list.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        // Null entries are skipped rather than ending the pass.
                        if (item == null) {
                            continue;
                        }
                        final String itemUrl = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        // Tracks not in the cache skip the file checks but still reach the
                        // current-item status update at 149.
                        if (activity.audioCacheService.isInCache(itemUrl)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            // When the entry is flagged complete, the flag is cleared if caching
                            // is not allowed right now or its file is missing from the cache
                            // directory.
                            if (cacheItem.complete) {
                                // Cache item is incomplete
                                if (!isCacheAllowed || !activity.cacheFileExists(cacheItem.fileName)) {
                                    // File *does not* exist
                                    activity.audioCacheService.setComplete(itemUrl, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Cache item is marked as downloaded, make sure the file still exists
                                if (isCacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                    // A DOWNLOADED entry whose file is present becomes complete.
                                    // Otherwise it drops back to NONE. Both branches write, so
                                    // modified is set unconditionally at 133.
                                    activity.audioCacheService.setComplete(itemUrl, true);
                                } else {
                                    // File *does not* exist
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            // Re-requesting needs both download permission and the QUEUED state.
                            // Non-downloadable items and live streams are never queued again.
                            final CacheItem.CacheState state = cacheItem.state;
                            if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Re-queue the download if still allowed
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Item is marked as playing or streaming, but the player isn't playing it
                                if (!isSameActive || !isCurrentItem) {
                                    // A track flagged as playing or streaming while the service is
                                    // not playing it from this playlist is set back to STOPPED, so
                                    // its row no longer shows it as active.
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // Only the service's current item of this same playlist gets its status
                        // set from the live player state.
                        if (!isSameActive || !isCurrentItem) {
                            continue;
                        }
                        // Playing maps to STREAMING or PLAYING depending on isStreaming, and
                        // paused maps to PAUSED. A stopped player leaves the status as it was and
                        // does not set modified.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                } else {
                    // Without an audio service there is no current item to compare, so only the
                    // complete flag and the DOWNLOADED state are checked, exactly as in the first
                    // loop.
                    final int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        final AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        final String itemUrl = item.uri;
                        if (activity.audioCacheService.isInCache(itemUrl)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            if (cacheItem.complete) {
                                // Cache item is incomplete
                                if (!isCacheAllowed || !activity.cacheFileExists(cacheItem.fileName)) {
                                    // File *does not* exist
                                    activity.audioCacheService.setComplete(itemUrl, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Cache item is marked as downloaded, make sure the file still exists
                                if (isCacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(itemUrl, true);
                                } else {
                                    // File *does not* exist
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null && activity.audioCacheService == null) {
                // No access to the cache service. Don't do anything with the cache status
            }
            // Autoboxed to Boolean. onPostExecute casts it back, and every path here returns a
            // real boolean, so the cast never meets null.
            return modified;
        }

        @Override
        protected void onPostExecute(final Object result) {
            final boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                // notifyDataSetChanged redraws every row, so each track's cache badge reflects the
                // updated statuses.
                if (activity.recyclerView != null) {
                    // The statuses got modified, so refresh the list view
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts: playback state, position, now-playing text,
     * track changes and errors. Every broadcast is ignored unless the service currently holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Keeps a service that is playing some other playlist from changing this screen's
            // controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown STATE extra, so the service must always
                // send a PlaybackState constant name.
                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                // A new track is starting: show its title, show the pause button, stop the
                // paused-time blink with the time left visible, and reset progress to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00"); //$NON-NLS-1$
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before being reset to 0.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00"); //$NON-NLS-1$
                    updatePlayPauseButtons(false);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Clears the title unless it already shows the no-track text. For example,
                    // after a stop with "Song" shown, the title becomes empty.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(""); //$NON-NLS-1$
                    }
                    break;
                case Playing:
                    // updatePlaybackUi schedules progressUpdater, which keeps the time and seek
                    // bar moving once a second while playing.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTask != null && currentTimeView != null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused shows the play button and starts the blink timer, which toggles the
                    // time text until a later state stops it.
                    updatePlayPauseButtons(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;
                default:
                    break;
                }
                // recyclerView is set in onCreate and assumed present. All rows are redrawn so the
                // playing marker follows the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing. The time text is updated
                // even when there is no seek bar.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Chooses the title. A null or empty text becomes the no-track string. If the
                // service is stopped and the title shows anything other than the no-track string,
                // the title is cleared. Otherwise the service's text is used as sent.
                final String npText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                String newText;
                if (npText == null || npText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The player updated the title after being stopped, and we already have something meaningful
                    // so ignore this.
                    newText = ""; //$NON-NLS-1$
                } else {
                    newText = npText;
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // Shows the service's error message in the title. A broadcast without a message
                // leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} that listens for broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone results are matched but neither leads to any action.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * {@link BroadcastReceiver} to receive broadcasts from the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the playlist manager's results. A loaded or expanded playlist replaces the
         * current one, and a missing or stale one starts an expansion.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. It is true when the service has no playlist or holds one the same
                // as ours, and false with no service, in which case the service is not touched.
                final boolean needSyncService = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                // Every playlist from the manager starts with repeat off. Its shuffle mode comes
                // from the saved preference through getPlaylistMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes the result through a static current playlist. A null
                // result leaves the screen and the service unchanged.
                final Playlist managerPlaylist = Radio83241_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before setupAdapter so the service's current index and
                    // state are already copied into the new playlist when the list is drawn and
                    // when setupAdapter decides whether to autoplay.
                    syncPlaylist(playlist);

                    // Update the UI to show the new playlist
                    setupAdapter();
                    // Saves right after loading. The EXPANDED branch does not save here, since
                    // refreshPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (needSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time blink is resumed after
                    // the UI refresh.
                    if (audioService != null && isPlaylistActive()) {
                        final AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is either not available or too old. Start loading it
                refreshPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as for a loaded playlist, but with no save and no playback UI
                // refresh.
                final boolean needSyncService = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist managerPlaylist = Radio83241_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    // Update the UI to show the new playlist
                    setupAdapter();
                    if (needSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager has no playlist, so it cannot
                // spin forever after an empty expansion.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved - nothing to do here
            } else if ("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
                // ERROR_EXPANDING stops the animation; any other error leaves it running.
                final String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Protected fields
    protected RecyclerView              recyclerView;
    /**
     * Read by saveListPosition and restoreListPosition to remember the first fully visible row
     * across visits.
     */
    protected LinearLayoutManager       layoutManager;

    // Private fields
    private Playlist                           playlist;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and shown again
     * in onCreate.
     */
    private String                             statusText;
    /**
     * -1 means the label id has not been looked up yet. onCreate fills it once, and the share
     * fallbacks format it into their text.
     */
    int                                        appLabelId              = -1;
    private int                                toolbarColor;
    private CacheListener                      helper;
    /**
     * Cancelled and cleared in onStop so a pass does not run against a stopped activity.
     */
    private Radio83241.PlaylistCacheTask       cacheTask;
    private SeekBar                            seekBar;                               // Shows track progress
    private TextView                           currentTimeView;                       // Shows current time of current track
    private TextView                           trackTitleView;                        // Shows title of current track
    /**
     * Inflated in onCreateDialog(2) and filled from the trackInfo fields each time
     * onPrepareDialog(2) runs.
     */
    private View                               trackInfoView;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog, so a rotated dialog reopens at the same place.
     */
    int                                        trackInfoScrollY;
    /**
     * The strings shown by the info dialog. They are saved and restored with the instance state,
     * and showTrackInfo and the file listener rewrite them before each showing.
     */
    String                                     trackInfoTitle;
    String                                     trackInfoAlbum;
    String                                     trackInfoArtist;
    String                                     trackInfoYear;
    String                                     trackInfoShoutcast;
    String                                     trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null while dialog 3 is pending, so onCreate treats a
     * restored value as a fetch to resume.
     */
    AudioItem                                  trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask                              trackInfoTask;
    /**
     * URL of the last stream whose metadata came back null. isNewHtml returns false for it so that
     * stream's page is not fetched again. It is volatile because it is written from the fetch
     * listener and read on the main thread.
     */
    volatile String                            lastBadHtml;
    private ImageButton                        playButton;                            // Play button
    private ImageButton                        pauseButton;                           // Pause button
    private ImageButton                        stopButton;                            // Stop button
    /**
     * The three receivers exist only between onStart and onStop. A null field means the receiver
     * is not registered.
     */
    private PlaylistManagerReceiver            playlistManagerReceiver;
    private SetRingtoneReceiver                setRingtoneReceiver;
    private AudioServiceReceiver               audioServiceReceiver;
    private LocalBroadcastManager              broadcastManager;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType                         streamType              = PlayerType.STREAM; // Type of stream to play
    private static boolean                     autoStartEnabled        = true;
    /**
     * Static, so every instance shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker         = new MivorioActivity.ParentChecker(); // Parent activity checker
    /**
     * Decides whether the playlist comes from the manager (load, expand, save) or is built
     * directly from resources in onCreate.
     */
    private boolean                            playlistExpandable;                    // The playlist can be expanded remotely to add more tracks
    /**
     * True only on a fresh launch not opened from a notification. It is consumed by the first
     * autoplay decision, in setupAdapter or onServiceConnected.
     */
    private boolean                            playFirstTrack;                        // Play the first track - used to wait until the service has loaded
    private boolean                            retainedForConfigChange;
    // The ContextMenu fields that describe the item for which the user just selected something
    private int                                pendingPermissionType   = -1;
    private int                                pendingTrackIndex       = -1;
    /**
     * Replaced by applyThemeColor. The initial value remains only when no toolbar theme is found
     * and no swatch color is given.
     */
    private int                                tintColor               = -536870913;
    private int                                secondaryTintColor      = -536870913;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it keeps its reference after
     * onStop unbinds.
     */
    private AudioService                       audioService;
    private boolean                            cacheBound;
    private AudioCacheService                  audioCacheService;
    /**
     * serviceBound and bindingPending together keep onStart from binding a second time while a
     * bind is still waiting for onServiceConnected.
     */
    private boolean                            serviceBound            = false;               // True when the service is bound
    private boolean                            bindingPending          = false;               // True when the service is binding : we have requested, but not received, onServiceConnected
    /**
     * The four option flags gate both the context-menu entries added in onCreateItemContextMenu
     * and the handlers in onContextItemSelected.
     */
    private boolean                            ringtoneEnabled         = false;               // True if the ringtone option is enabled
    private boolean                            notificationSoundEnabled = false;              // True if the notification sound option is enabled
    private boolean                            alarmSoundEnabled       = false;               // True if the alarm sound option is enabled
    private boolean                            shareEnabled            = true;                // True if the share option is enabled
    /**
     * When true the share item is shown as an action in the toolbar. When false it is removed from
     * the menu.
     */
    private boolean                            showShareAction         = true;                // True if the share option should show in the action bar
    /**
     * Null until the options menu is built, or when the refresh item was removed.
     * startRefreshAnimation then defers through progressPending.
     */
    private MenuItem                           refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
     * starts it later, and it is saved across recreation.
     */
    private boolean                            progressPending;
    /**
     * Whether the refresh item stays in the menu. onCreate sets it for expandable playlists.
     */
    private boolean                            refreshNeeded;
    /**
     * One toast reused by showToast, so quick toggles replace the shown message instead of queuing
     * new toasts.
     */
    private Toast                              statusToast             = null;
    /**
     * Visibility flag that the blink runnable flips on every tick.
     */
    private boolean                            blinkVisible            = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int                                lastRotation            = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none. It is consumed
     * once by setupAdapter or onServiceConnected.
     */
    private int                                autoPlayTrack           = -1;
    /**
     * True while the info dialog should show content. Both dialog dismissals clear it, and
     * onPrepareDialog(2) leaves the views alone when it is false.
     */
    boolean                                    showingTrackInfo;

    // Private static methods
    private static String getEventName() {
        // Get the activity type in lowercase
        final String className = "Radio";
        // "Radio" lowercased plus the suffix gives "radio_event".
        final String eventName = className.toLowerCase() + "_event"; //$NON-NLS-1$
        return eventName;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or a missing card returns false, and
     * setRingtone then refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        final String mountStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mountStatus);
    }

    // Protected methods for implementing OnClickListener
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands our playlist to the service before sending the play intent, so the service
        // plays this list from its current index, or from 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            final int position = playlist != null ? playlist.getCurrentIndex() : 0;
            audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            startService(audioIntent);
            getEventName();
            getActivityTitleForAnalytics();
            // The same Play event is logged for the play button, list taps and the play context
            // action.
            Analytics.logEvent("Radio", "Play", PLAYLIST_MANAGER_ID);
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop use the service's own action strings and class, and do nothing
            // without a bound service.
            final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(audioIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(audioIntent);
        } else if (id == R.id.prev) {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only our current index moves and the rows are redrawn; nothing starts
            // playing.
            if (isPlaylistActive()) {
                final Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same as previous: the service advances when it holds our playlist, else only our
            // index moves, with MANUAL given as the reason.
            if (isPlaylistActive()) {
                final Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The stored mode decides the toggle. SEQUENTIAL becomes SHUFFLE, and anything else
            // becomes SEQUENTIAL, each with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    // Protected methods for implementing ItemClickListener
    @Override
    public void onItemClick(final int index) {
        // Negative positions are ignored. playTrack handles indexes the adapter has no item for.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", PLAYLIST_MANAGER_ID);
    }

    // Protected methods for implementing ContextMenuListener
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Each entry's group id is the action and its item id is the track index.
        // onContextItemSelected reads both back, so no other menu item may use this scheme.
        // Invalid indexes get no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Supply the track title as the menu title
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. A null item gets a generic
                // header and no info entry.
                menu.add(ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, judged by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio"; //$NON-NLS-1$
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the parent checker compares against, from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, passing "material", whether a parent activity can be
        // reached.
        return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is not consulted. The write-settings permission is checked again
        // directly, and if granted the storage-permission step continues with the saved type and
        // row.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User was granted the WRITE_SETTINGS permission. Finish setting up the ringtone
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // User was not granted the permission, cancel the pending request
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. -1 goes to the
        // superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
        // Stores the item and shows progress dialog 3. Its onPrepareDialog starts the fetch that
        // later opens dialog 2.
        case ID_TRACK_INFO:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Ringtone, notification and alarm each first need permission to write system settings. If
        // it is missing, the user is sent to the system screen and the action resumes in
        // onActivityResult.
        case ID_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(ID_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(ID_RINGTONE, index);
                }
            }
            break;
        case ID_NOTIFICATION:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(ID_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(ID_NOTIFICATION, index);
                }
            }
            break;
        case ID_ALARM:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(ID_ALARM, index);
                } else {
                    requestWriteSettingsPermission(ID_ALARM, index);
                }
            }
            break;
        // Shares the row's now-playing text as plain text. A missing playlist or item shows a
        // toast and no share starts.
        case ID_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain"); //$NON-NLS-1$
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
        // Download-and-play: builds a PLAY intent for AudioService carrying the index, player
        // type, playlist id, manager prefix and optional title. It also carries a PendingIntent
        // that reloads the stored playlist. The whole PLAY intent is wrapped in a PendingIntent
        // for the cache service to run once the download is done.
        case ID_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next().
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = audioItem.title;
                        final Intent launchIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        launchIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                        launchIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            launchIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        launchIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83241_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            launchIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", itemTitle);
                        }
                        final Intent loadIntent = Radio83241_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        launchIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with the autoplay PendingIntent as an
                            // extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true); // Run the requested intent after downloading
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", PLAYLIST_MANAGER_ID);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        // Start and play both go through playTrack and log the same event as a list tap.
        case ID_START:
        case ID_PLAY:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", PLAYLIST_MANAGER_ID);
            break;
        case ID_PAUSE:
            if (audioService != null && playlist != null) {
                // Pause acts only when the service holds this playlist and the row is its current
                // track. Autoplay is turned off first.
                final boolean needSyncService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (needSyncService) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            break;
        case ID_STOP:
            if (audioService != null && playlist != null) {
                // Same rule as pause: the stop intent goes out only for the service's current
                // track of this playlist.
                final boolean needSyncService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (needSyncService) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            break;
        case ID_RESET:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // For the service's current track, the player position is rewound and its cached
                // progress zeroed. For any other row, only the cached progress is zeroed, and
                // without a cache service nothing changes and the list is not redrawn.
                final boolean needSyncService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (needSyncService) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case ID_DOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                // Only downloadable, non-live items are queued, either through the bound service
                // or through a DOWNLOAD intent with autoplay off.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(audioItem.uri);
                    } else {
                        final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case ID_DELETE:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        audioCacheService.deleteDownload(audioItem.uri);
                    } else {
                        final Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        case ID_STOP_DOWNLOAD:
            // Cancelling a download needs the bound cache service. Without one the action does
            // nothing but still counts as handled.
            if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every known group reports the selection as handled, even when its checks led to no
        // action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up the controls and list, restores dialog and refresh state, then obtains the
        // playlist. A fresh start may also request autoplay, which waits for the service binding.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83241_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls with the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // Something went wrong - just make the stub visibility gone
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set event handlers and adapters for list view and buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each button is wired to onClick if its view exists. A layout without one is tolerated.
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
        // The recycler view is required; there is no null check before its setup.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up only once; a value restored on the field is kept.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // True if a dialog was showing or an info fetch was in progress when the state was saved.
        // It makes the playlist load below use maxAge 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on first creation, so a rotation does not start the requested
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch plays the first track once the service is ready, unless the activity was
        // opened from a notification.
        playFirstTrack = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no new load is started and its broadcast is awaited.
        // expandable and refreshNeeded are computed only on a fresh start, because otherwise they
        // were restored from the bundle.
        if (Radio83241_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83241_track_types, R.array.Radio83241_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running keeps the refresh animation going, or defers it until
            // the menu exists.
            if (Radio83241_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83241_track_types, R.array.Radio83241_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Fresh launch: maxAge is 86,400,000 ms, one day. With a restored info dialog or
                // fetch, maxAge is 0.
                final long maxAge = !showingTrackInfo && !trackInfoPending ? DEFAULT_MAX_AGE : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built here from four resource arrays, using the
                // same path and settings that refreshPlaylist uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83241/radio_playlist_30"; //$NON-NLS-1$
                final Playlist.PlaylistExpander expanderWithItems =
                        expander.addTracks(this, R.array.Radio83241_track_files, R.array.Radio83241_track_titles, R.array.Radio83241_track_descriptions, R.array.Radio83241_track_types);
                expanderWithItems.source = Playlist.PlaylistSource.AUTOMATIC;
                expanderWithItems.shuffleMode = getPlaylistMode();
                expanderWithItems.repeatMode = Playlist.RepeatMode.OFF;
                expanderWithItems.ownerClassName = getClass().getName();
                // audioService is still null during onCreate, so setupAdapter only fills the list.
                // Autoplay is decided later in onServiceConnected.
                playlist = expanderWithItems.build();
                setupAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case 2:
            // Track info dialog
            final LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Inflated without a parent. The view is kept in trackInfoView so onPrepareDialog can
            // fill it before each showing.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Both OK and cancel clear the flag, so the dialog is not filled again or
                    // restored after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
            // Track info *get* dialog
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling the wait stops the fetch and forgets the item. removeDialog makes
                    // the next showDialog(3) build a new dialog. Nothing happens if no fetch is
                    // running.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with a share icon, or removed entirely.
        if (showShareAction) {
            final MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A pending animation starts now
        // that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch and drops the item and service references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Protected methods for implementing OnOptionsItemSelectedListener
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items left with result false, including the shuffle items and repeat items with no
        // playlist, also go to super.onOptionsItemSelected.
        boolean result = false;
        whole_switch:
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so setupAdapter restores it when the expanded
            // playlist arrives.
            saveListPosition();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", PLAYLIST_MANAGER_ID);
            result = true;
            break;
        case R.id.share:
            String text = ""; //$NON-NLS-1$
            // With an active service, the text is the formatted now-playing text, plus a space and
            // the item's uri if the item is remote. Otherwise the current playlist item's text is
            // used. If still empty, the app label is used.
            if (audioService != null && audioService.isActive()) {
                final String npText = audioService.getNowPlayingText();
                if (npText != null && npText.length() > 0 && !npText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, npText);
                }
                final AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0) {
                        text += " "; //$NON-NLS-1$
                    }
                    text += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            // If there is no text to share, share the app label
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain"); //$NON-NLS-1$
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            result = true;
            break;
        case R.id.shuffle_mode_on:
            // The menu shuffle and repeat items pass null as the message, so no toast is shown.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.stop:
            // Stop reports the item handled even without a service.
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
            break;
        default:
            break whole_switch;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each time the screen pauses, the list position, the playback state name and the current
        // track are saved.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Each optional field has a heading, a divider and a text view. All three show when the
        // value is non-empty and are gone otherwise. A missing title shows a placeholder string.
        case 2:
            // Track info dialog
            if (!showingTrackInfo) {
                // A dialog that was dismissed is not refilled.
                return;
            }
            if (trackInfoView != null) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    final CharSequence text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout. Before layout the
                            // ScrollView has no content height and the scroll would stay at 0.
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
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // Reached only when the info view was never inflated; the dialog is left as it is.
            break;
        case 3:
            // Track info *get* dialog
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // Without an item, the dialog is removed through the handler so the removal runs
                // after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // A stream is fetched only if its URL is not the last one that failed. A repeat of a
            // failed URL shows the item's own info with empty metadata at once.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    final StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
                        @Override
                        public void onMetadata(final StreamMetadata metadata) {
                            // A null result marks this URL so later requests skip the fetch.
                            if (metadata == null) {
                                // Don't ask this stream again for its status page
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, metadata);
                        }
                    };
                    final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
                return;
            }
            trackInfoItem = item;
            final TrackInfoListener fileListener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(final TrackInfo info) {
                    // A failed read delivers null; its tags count as empty.
                    final String title = info != null ? info.title : "";
                    final String album = info != null ? info.album : "";
                    final String artist = info != null ? info.artist : "";
                    final String year = info != null ? info.year : "";
                    // The task and item are cleared in the callback itself. The dialog changes are
                    // posted to the handler, and an empty tag title falls back to the item's
                    // title.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = ""; //$NON-NLS-1$
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            // Asset items are opened from the app's assets and read by AssetInfoTask. Any other
            // item is read from its URL by RemoteInfoTask.
            if (item.isAsset()) {
                final AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                trackInfoTask = assetTask;
                AssetFileDescriptor afd;
                try {
                    String trackTitle = item.uri;
                    // Asset paths are relative to the playlist folder when it has one, for example
                    // folder "music" and url "a.mp3" open "music/a.mp3".
                    if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) { //$NON-NLS-1$
                        afd = getAssets().openFd(trackTitle);
                    } else {
                        trackTitle = playlist.folder + "/" + trackTitle; //$NON-NLS-1$
                        afd = getAssets().openFd(trackTitle);
                    }
                    // execute runs only if openFd succeeded. An IOException instead clears the
                    // fetch and posts showTrackInfo without metadata.
                    assetTask.execute(new AssetFileDescriptor[] { afd });
                } catch (final IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Show what is known about the item without the file's metadata
                                showTrackInfo(item, null);
                            }
                        });
                    }
                }
            } else {
                final RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Permission support for Android 6.0+
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case ID_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted - continue setting the ringtone
                setRingtone(pendingTrackIndex, TYPE_RINGTONE);
            }
            break;
        case ID_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted - continue setting the notification sound
                setRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
            }
            break;
        case ID_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted - continue setting the alarm sound
                setRingtone(pendingTrackIndex, TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending action is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A status of EXPANDED starts a new
        // expansion, SAVED reloads if the saved copy is older than one day, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio83241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it's more than a day old
                final long maxAge = DEFAULT_MAX_AGE;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change. onPause clears the
        // mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys must match those read in onCreate. The scroll offset is written only while the
        // dialog is showing; otherwise onCreate reads its default of 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the services and registers the receivers that onStop undoes, then refreshes the
        // controls.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service if necessary
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            final Intent audioIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // Will receive binder argument in onServiceConnected
        }
        // The cache service is bound on every onStart until cacheConnection reports it bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create, register and configure the broadcast receivers
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // This uses an audioService left from an earlier binding if there is one. Otherwise
        // nothing changes until onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable && !Radio83241_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audio service
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again. audioService itself
            // stays set.
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the broadcast receivers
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

        // Nulling the view references makes setTimeText and setTrackTitle look them up again, and
        // makes updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int colorSwatch) {
        // -1 means no toolbar color was given, and the controls' background keeps its color. The
        // swatch is passed on as the tint, where -1 again means the theme color.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(colorSwatch);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The service connection handles binding to the audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs after bindService. It stores the service, refreshes the controls, settles which
        // playlist object the service and the adapter share, then handles any pending autoplay.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Get the audio service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Call method to display playback status.
            serviceBound = true;
            updatePlaybackUi();

            // Resumes the time blink if the service is already paused on this playlist.
            if (audioService != null && isPlaylistActive()) {
                final AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // An empty service receives our playlist without autoplay. If the service already
                // holds the same playlist, its instance replaces ours and goes to the adapter, so
                // both share one current index and state. A different playlist is left in the
                // service.
                if (serviceList == null || serviceList.size() == 0) {
                    // No playlist exists yet - initialise with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // The service is maintaining a playlist that is the same as ours. Use that playlist instead of ours.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A requested track takes priority over autoplaying the first track. As in
                // setupAdapter, either plays only if the service is stopped, or paused on another
                // playlist. Both are consumed so they fire only once.
                final boolean needSyncService = playlist.isSameAs(audioService.getPlaylist());
                // Stopped gives true. Paused on our playlist gives false, so a paused track is not
                // restarted. Paused on another playlist gives true. Playing gives false.
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !needSyncService);
                if (autoPlayTrack >= 0) {
                    // A specific track was requested
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else {
                    if (playFirstTrack) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        playFirstTrack = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only serviceBound is reset. audioService and bindingPending keep their values.
            serviceBound = false;
        }
    };
    // The service connection handles binding to the audio cache service.
    private ServiceConnection cacheConnection  = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cache service is told to use the file named "audio_cache.dat" before this
            // activity's own cache file is passed to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Clears the bound flag so the next onStart binds again, and drops helper.
            cacheBound = false;
            helper = null;
        }
    };
    // Toggles the visibility of the current time while paused
    private BlinkTimer         blinkTask       = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the progress of the current track every second while playing
    private Runnable                   progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Shows the current position and, while playing, posts itself again 1000 ms later. A
            // position of -1 shows 0:00 and passes -1 to the seek bar, which clamps it to 0.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from the fetch callbacks
     * change dialogs on that thread.
     */
    private final Handler              handler         = new Handler();                      // General handler

    private SharedPreferences getAppPreferences() {
        // A private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins. valueOf throws if the stored name is no longer a ShuffleMode
        // constant. Without a saved value the playlist's mode, then the service's, then SEQUENTIAL
        // is used.
        final String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null); //$NON-NLS-1$
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private String getNowPlayingText(final AudioItem item) {
        // Example: title "Song" with album "A", year "Y" and artist "B" gives "Song (A, Y, B)".
        // With only the artist it gives "Song (B)". A remote item adds a space and its uri. With
        // no title the uri alone is used. The result is always wrapped in the listening_to string.
        String name = ""; //$NON-NLS-1$
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                name = title;
                final String album = item.album;
                final String albumArtist = item.year;
                final String trackArtist = item.artist;
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveAlbumArtist = false;
                if (albumArtist != null && albumArtist.length() > 0) {
                    haveAlbumArtist = true;
                }
                boolean haveTrackArtist = false;
                if (trackArtist != null && trackArtist.length() > 0) {
                    haveTrackArtist = true;
                }
                if (haveAlbum || haveAlbumArtist || haveTrackArtist) {
                    name += " ("; //$NON-NLS-1$
                    if (haveAlbum) {
                        name += album;
                        if (haveAlbumArtist) {
                            name += ", " + albumArtist; //$NON-NLS-1$
                        }
                        if (haveTrackArtist) {
                            name += ", " + trackArtist; //$NON-NLS-1$
                        }
                    } else {
                        if (haveAlbumArtist) {
                            name += albumArtist;
                            if (haveTrackArtist) {
                                name += ", " + trackArtist; //$NON-NLS-1$
                            }
                        } else {
                            if (haveTrackArtist) {
                                name += trackArtist;
                            }
                        }
                    }
                    name += ")"; //$NON-NLS-1$
                }
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " "; //$NON-NLS-1$
                    }
                    name += item.uri;
                }
            } else {
                final String name2 = item.uri;
                if (name2 != null && name2.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    private void loadPlaylist(final long maxAge) {
        // Load the playlist if it isn't older than maxAge
        final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.action.LOAD", null, this, Radio83241_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The selected track must become the current track so the audio service knows what to play
            playlist.setCurrentIndex(index);
        }
        // An index the adapter has no item for ends here with no play request.
        final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Ask the audio service to play the selected item of our playlist
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Start playing the selected item
        final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
        startService(audioIntent);

        // Call method to display playback status
        trackTitleView = null;
        // If not yet bound, the play intent is reused to bind, and onServiceConnected refreshes
        // the controls.
        if (!serviceBound) {
            bindingPending = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void refreshPlaylist() {
        // Publishes a newly built playlist as the manager's current one, then asks the manager to
        // expand it from the four resource arrays and save it. Unlike in onCreate, no tracks are
        // added here; the array ids travel in the intent.
        final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83241_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83241/radio_playlist_30"; //$NON-NLS-1$
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83241_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83241_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83241_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83241_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83241_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    private void requestWriteSettingsPermission(final int id, final int index) {
        // Keeps the action and row while the user visits the system screen. Refusal, cancellation
        // or any other button clears them.
        pendingPermissionType = id;
        pendingTrackIndex = index;
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the write-settings screen for this app's own package. The answer
                    // arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                    intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902")); //$NON-NLS-1$
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogListener, cancelListener);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83241.PlaylistManager.action.SAVE", null, this, Radio83241_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves its current playlist, so ours is published before the SAVE intent
        // starts.
        Radio83241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, reported when no row is fully visible, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index); //$NON-NLS-1$
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name()); //$NON-NLS-1$
                    editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
                }
                // commit writes synchronously, so the values are stored before the activity goes
                // further.
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0); //$NON-NLS-1$
            if (layoutManager != null) {
                // Scrolls to the saved first row. setupAdapter calls this after every adapter
                // change.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setTimeText(final String timeString) {
        if (currentTimeView == null) {
            // The time view is looked up lazily, because onStop drops references and the controls
            // come from a ViewStub.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The new mode goes to the service, our playlist and the REPEAT_MODE preference. The toast
        // shows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Both our playlist and the service's get the mode, because they may be different objects.
        // PLAYLIST_MODE is what getPlaylistMode reads back.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        final SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded even when the view is missing, so the text survives a save and
        // can be shown later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isNewHtml(final String url) {
        // Returns false for a null URL or for the URL stored in lastBadHtml, and true for anything
        // else.
        final String html = url;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private boolean cacheFileExists(final String fileName) {
        // False without a cache service or with a null or empty name. Otherwise it checks that the
        // service's path for the name exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // The track-info steps the Radio83241TrackInfoListener and
    // Radio83241ShowInfoRunnable helpers call by name.
    void stopTrackInfoLoading() {
        // Clears the running fetch and its item.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        // Resets the info dialog's scroll offset to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The station's own track-info code has no step here.
    }

    // Stream and file specific info
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the fetch at once. The dialog changes are posted to the handler, so this may be
        // called from the fetch callbacks.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    // With metadata, the title becomes the item title, two line separators, then
                    // the song title when there is one. A status panel is built below. Without
                    // metadata only the item title is shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Title
                        final String lineSeparator = System.getProperty("line.separator"); // \n
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Shoutcast
                        String shoutcastMetadata = ""; //$NON-NLS-1$
                        // Lines in order: online or offline (any nonzero status counts as online),
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // system line separator.
                        shoutcastMetadata += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcastMetadata;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; //$NON-NLS-1$
                    }
                    // Clear the other values
                    trackInfoArtist = ""; //$NON-NLS-1$
                    trackInfoAlbum = ""; //$NON-NLS-1$
                    trackInfoYear = ""; //$NON-NLS-1$
                    // Description
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setupAdapter() {
        // Creates the adapter on first use, or gives the existing one the new playlist, then
        // restores the scroll position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83241);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            // If we're going to start playing a track, we need to check *after* updating the list adapter
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean needSyncService = playlist.isSameAs(audioService.getPlaylist());
                    // If the service is stopped, or paused on another playlist, then play the requested track
                    if (audioService.isStopped() || (audioService.isPaused() && !needSyncService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    final boolean needSyncService = playlist.isSameAs(audioService.getPlaylist());
                    // If the service is stopped, or paused on another playlist, then play the first track in ours
                    if (audioService.isStopped() || (audioService.isPaused() && !needSyncService)) {
                        playTrack(0);
                    }
                    playFirstTrack = false;
                }
            }
        }
    }

    private void syncPlaylist(final Playlist ourPlaylist) {
        // Does nothing without a service or a playlist.
        if (audioService == null || ourPlaylist == null) {
            return;
        }

        // Compare the service playlist with ours, and keep the current item and state of the service
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // Callers pass the playlist field, so playlist and ourPlaylist are the same object. An
            // equal service playlist skips the index copy but still has its state copied at 2175.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A different playlist in the service is left alone and ours is not handed over.
                if (!servicePlaylist.isSameAs(ourPlaylist)) {
                    return;
                }
                // Uses the service's index if its item matches the service's current item.
                // Otherwise the current item is found in our list by item, then by uri. For
                // example, a current item at 4 in the service's list and at 2 in ours gives 2. No
                // current item gives -1, which is not applied.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    final AudioItem newItem = audioService.getCurrentItem(); // may be null if there is no current item
                    if (newItem != null) {
                        currentIndex = ourPlaylist.indexOf(newItem);
                        if (currentIndex == -1) {
                            currentIndex = ourPlaylist.indexOfUri(newItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (ourPlaylist.isValidIndex(currentIndex)) {
                    ourPlaylist.setCurrentIndex(currentIndex);
                }
            }
            ourPlaylist.playbackState = audioService.getState();
        }
        // The service is then given our playlist, with the index and state it already had.
        audioService.setPlaylist(ourPlaylist);
        audioService.playerType = 3;
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener dialogListener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPlaylistActive() {
        // False without a service or a playlist. Otherwise true when the service holds a playlist
        // the same as ours.
        return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    private void updatePlaybackUi() {
        // Updates only when the service holds our playlist. The title is written only when
        // trackTitleView has been nulled, as after onStop or playTrack. While playing, the
        // one-second progress loop is scheduled.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                final String timeString = position != -1 ? TimeFormatter.format(position) : "0:00"; //$NON-NLS-1$
                setTimeText(timeString);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00"); //$NON-NLS-1$
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(final boolean running) {
        // Show the pause button while our playlist is playing, the play button otherwise
        final boolean doEnable = running && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doEnable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doEnable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, then its text is replaced before each
            // show.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            }
            // Make the toast display the correct message
            if (statusToast != null) {
                statusToast.setText(message);
                // Show it
                statusToast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view if the item exists. Otherwise progressPending
        // makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Start the animation once the menu item exists
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view and drops any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission needs no runtime grant, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
        // no telephony.
        boolean telephony = true;
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    private void setRingtoneWithPermission(final int id, final int index) {
        // Keeps the action and row for the permission callbacks. When storage access is denied, a
        // rationale dialog or the system request is shown and the method returns. When granted,
        // the sound is set at once and the pending values are cleared.
        pendingPermissionType = id;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored ID_, so onRequestPermissionsResult
                            // maps it back to a sound type.
                            ActivityCompat.requestPermissions(Radio83241.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogListener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
                return;
            }
        } else {
            switch (id) {
            case ID_RINGTONE:
                setRingtone(index, TYPE_RINGTONE);
                break;
            case ID_NOTIFICATION:
                setRingtone(index, TYPE_NOTIFICATION);
                break;
            case ID_ALARM:
                setRingtone(index, TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtone(final int index, final int type) {
        // Checks storage, the playlist and the index, refuses live streams, and refuses a phone
        // ringtone without telephony. Only then does SetRingtoneService get the item, the playlist
        // folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Ensure we still have a valid playlist to work with
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams can't be used as ringtones
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == TYPE_RINGTONE) {
                    // Cannot set a phone ringtone on devices without telephony
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Let the service set the selected item as the ringtone
                    final Intent ringtoneDownloadIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneDownloadIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneDownloadIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneDownloadIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneDownloadIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        // Maps the three sound types to their names for the refusal toasts. Any other value throws
        // IllegalArgumentException.
        int textId = R.string.ringtone;
        switch (ringtoneType) {
        case TYPE_RINGTONE:
            textId = R.string.ringtone;
            break;
        case TYPE_NOTIFICATION:
            textId = R.string.notification_sound;
            break;
        case TYPE_ALARM:
            textId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType)); //$NON-NLS-1$
        }
        return getString(textId);
    }

    /**
     * Tints the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColor(final int color) {
        // -1 reads the primary color of the toolbar theme. If no theme is found, the previous tint
        // stays. The secondary color starts as the tint and is replaced from the theme when one
        // exists.
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = color;
        }
        secondaryTintColor = tintColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, and the title and time text get the
        // same color.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(tintColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
