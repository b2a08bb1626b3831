/*
 * Runs a radio station list screen: it gets a playlist, shows it in a RecyclerView, and hands
 * playback to a bound AudioService while mirroring that service's state in the play, pause and
 * stop buttons, a time label, a seek bar and a track title. A playlist built from resource arrays
 * is made in place; an expandable one is loaded, expanded and saved by Radio154465_PlaylistManager
 * through service intents. Those results come back as local broadcasts to PlaylistManagerReceiver,
 * and playback events reach AudioServiceReceiver the same way. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters. Row context
 * menus lead to track info dialogs, sharing, cache downloads and setting a track as a ringtone,
 * notification or alarm sound. That last path crosses permission dialogs and results, carrying the
 * request in pendingRequestType and pendingItemIndex.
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
 * The activity is its own click listener for the control buttons and receives row taps and row
 * context-menu creation from PlaylistAdapter2. It passes itself three times to the adapter in
 * refreshList for those roles.
 */
public class Radio154465 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {
    
    /**
     * Runs once the bind from onStart or playTrack completes. It stores the service, refreshes the
     * controls, reconciles which playlist object the service and the activity share, and then
     * carries out any autoplay that onCreate deferred because the service was not yet available.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast requires the service's onBind to return a ServiceBinder. Any other binder
            // type throws ClassCastException here.
            ServiceBinder binder = (ServiceBinder) service;

            // serviceRef is read through get(), so it can yield null. Every use below checks
            // audioService before calling into it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A session left paused on this playlist resumes showing the blinking time label, as
            // it does after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                // If the service already holds a playlist that isSameAs this one, the activity
                // adopts the service's instance and points the adapter at it, so index and state
                // changes on either side land on one object. If the service is playing some other
                // playlist, neither branch runs and that playlist is left alone.
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(existing)) {
                    playlist = existing;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existing);
                    }
                }

                // Autoplay may start only when the service is stopped, or paused on a different
                // playlist. For example, with this playlist paused at track 2, canStart is false,
                // so reopening the screen does not restart the user's paused track from the
                // autoplay index.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && ! isPlayingThisPlaylist());
                // An explicit AutoPlayTrack index from the launching intent wins over the generic
                // shouldAutoPlay request. Both flags are cleared after this single attempt,
                // whether or not playback began, so a later reconnect after onStop and onStart
                // does not trigger autoplay again.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is reset here and audioService keeps its reference. On an explicit
            // unbind the framework does not call this method, so onStop resets serviceBound
            // itself.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service used for download state and file lookups. switchFile is called
     * before mergeAndDelete, so the merge of this activity's own cache file runs against the file
     * that was just selected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio154465_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A loader waiting on the cache service is dropped together with the connection, so it
            // cannot outlive the service it depends on.
            pendingLoader = null;
        }
    };

    /**
     * Reconciles cache records for each playlist entry with the files actually on the device and
     * with the service's live playback state, then reports whether anything changed.
     * doInBackground reads activity fields directly from the worker thread, and the activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Back-reference read by both doInBackground and onPostExecute; a null here would throw on
         * the first access.
         */
        Radio154465 activity;

        @Override
        protected Boolean doInBackground(Void ... whatever)
        {
            Playlist playlist = activity.playlist;
            boolean needsRefresh = false;
            // With no playlist or no bound cache service there is nothing to reconcile, and false
            // is returned so no refresh happens.
            if (playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem becomes
                    // AudioItem.empty() instead of null, so the isSameAs call at the top of the
                    // loop can run without a null check.
                    boolean audioIsCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = audioIsCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop between entries instead of only after the last one.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Covers two mismatches. A record marked complete whose file is gone is
                        // downgraded to incomplete. A record in DOWNLOADED state that is not yet
                        // complete is marked complete if its file exists, or reset to NONE if it
                        // does not. Either fix sets needsRefresh.
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.complete) {
                                if (! activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                    /* File is complete in the database, but has gone missing*/
                                    activity.audioCacheService.setComplete(url, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                    // File says it is downloaded and it is found on the device
                                    activity.audioCacheService.setComplete(url, true);
                                } else {
                                    // File says it is downloaded but was not found on the device
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }

                            // status comes from the cacheItem fetched before the setComplete and
                            // setStatus calls above, so it is the state as it was on entry to this
                            // iteration.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are sent to the downloader only while the network
                            // allows downloads, and only if they are downloadable and not live
                            // streams. Entries still recorded as PLAYING or STREAMING that the
                            // service is no longer playing are set to STOPPED.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (! audioIsCurrentPlaylist || ! isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        // The service's current item gets its status from the live player:
                        // STREAMING or PLAYING while playing, PAUSED while paused. When the player
                        // is neither, continue leaves the record as it is. This setStatus runs
                        // whether or not isInCache was true above.
                        if (audioIsCurrentPlaylist && isCurrent) {
                            CacheItem.CacheState status;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (! activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(url, status);
                            needsRefresh = true;
                        }
                    }
                } else {
                    // With no audio service there is no playback state to compare, so only the
                    // file-presence reconciliation from the branch above runs here.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Complete records whose file still exists need no change and skip
                            // straight to the next entry.
                            if (cacheItem.complete) {
                                if (activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setComplete(url, false);
                            } else {
                                // Records that are neither complete nor DOWNLOADED are left alone;
                                // only a finished download gets checked against the disk.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileOnDevice(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }

            return needsRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh)
        {
            // Runs on the UI thread. A cancelled task, or one that changed nothing, leaves the
            // list as it is; otherwise every row is rebound against the updated cache records.
            if (! isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService sends
     * after setItemAsSound starts it, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            } else {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests this activity sends to
     * Radio154465_PlaylistManager. A loaded or expanded playlist is taken from the manager's
     * static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the service with
                // the old playlist. It is false when the service is unbound or holds a different
                // playlist, and true when the service has no playlist or an equivalent one. Only
                // in the true case does the new playlist get pushed below.
                boolean sameAsServicePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsServicePlaylist = false;
                }

                // Each newly loaded playlist starts with repeat off, while shuffle comes from the
                // stored preference through resolveShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // A null result leaves the current playlist untouched, so the screen keeps
                // whatever it was showing.
                Playlist newPlaylist = Radio154465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state into the new object
                    // before the list is rebound, so the right row shows as current.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is written back through the manager. The expanded
                    // path below does not save here because expandPlaylist already asked the
                    // manager to save after expanding.
                    savePlaylist();

                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays;
                // the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsServicePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Radio154465_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();

                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is stopped even when the manager returned no playlist, so a
                // failed expansion does not leave it spinning.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not the name
                    // of a PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Nothing to do
                    }
                }
            } else {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the playback controls, but only while the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This also returns when the service is unbound or no playlist is loaded, because
            // isPlayingThisPlaylist is false in both cases.
            if (!isPlayingThisPlaylist()) {
                /* Some other playlist is playing */
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                // Audio service playback state changed - update UI controls
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name an AudioService.PlaybackState constant;
                // a null name or an unknown one makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button right away and resets the seek bar and the
                    // time to 0:00 for the new track, before any position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the play button visible and makes the time label blink until
                    // the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already reads no_track, so the
                        // placeholder text survives a stop.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // Do nothing.
                }

                // Rows are rebound after any state change so the current row reflects the new
                // state. recyclerView must already exist, which onCreate ensures.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop nulls seekBar and only resetProgress looks it up again, so position
                // updates can arrive with no seek bar; then only the time label changes. A missing
                // position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text arriving while
                // the service is Stopped and the title is not no_track is blanked instead; for
                // example, a late stream title after stop leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            } else {
                // Nothing to do
            }
        }
    }

    /**
     * Rows pass negative indices when no valid position exists; those are ignored. A real index
     * starts playback of that row and logs a Radio Play event.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio154465");
    }

    /**
     * Each entry stores the track index as its item id and the action as its group id;
     * onContextItemSelected decodes both. An index that the playlist rejects adds nothing at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony hardware, matching the check setItemAsSound
        // repeats before setting a ringtone.
        if (ringtoneAllowed && hasCellularRadio()) {
            menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_SOUND_LINK, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each must stay distinct
     * from the others and from the cache group ids below.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SHARE_SOUND_LINK = 4;

    /**
     * NO_REQUEST marks that no sound request is pending. The DOWNLOAD_FOR_* values also serve as
     * requestPermissions request codes that onRequestPermissionsResult switches on, while 50 is
     * the startActivityForResult code for the write-settings screen.
     */
    private static final int NO_REQUEST = -1;
    private static final int DOWNLOAD_FOR_RINGTONE = 1;
    private static final int DOWNLOAD_FOR_NOTIFICATION = 2;
    private static final int DOWNLOAD_FOR_ALARM = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Dialog ids for showDialog; onCreateDialog builds the dialog and onPrepareDialog fills it, or
     * starts the lookup for the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups for cache management.
    private static final int CONTEXT_MENU_ADD_TO_CACHE_STREAM = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_INDEPENDENT_PLAYBACK = 14;
    private static final int CONTEXT_MENU_INDEPENDENT_PLAYBACK_AUDIO_CACHE_SERVICE = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_REMOVE_FROM_PLAY_QUEUE = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * -1 means the label id has not been looked up. onCreate fills it from AppLabels, and the
     * share actions use it for their fallback text.
     */
    int themeIndex = -1;
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio154465_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private int toolbarColor;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean sAllowed = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared against the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * The playlist shown in the list. After onServiceConnected or a load broadcast it may be the
     * very object the service plays, so changes here can reach the service directly.
     */
    private Playlist playlist;
    private CacheListener pendingLoader;
    /**
     * Carry a ringtone, notification or alarm request across permission dialogs and results;
     * NO_REQUEST and -1 mean nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colours: alpha 0xdf is about 87 percent opaque white. applyToolbarColor replaces them
     * with theme or swatch colours.
     */
    private int controlColor = 0xdfffffff;
    private int controlAccentColor = 0xdfffffff;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set when a bind to the audio service is requested and cleared in onStop after an unbind, so
     * onStart does not start a second bind while one is still in flight.
     */
    private boolean bindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Task callbacks post through it to show or
     * remove dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    private int displayRotation = -1;

    /**
     * One Toast is reused, so a new message replaces the text of the visible one instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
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
     * A fixed preference file holding PLAYLIST_MODE and REPEAT_MODE; its name is a literal string,
     * not derived from this class.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then persists it so resolveShuffleMode returns it from now on. commit writes
     * synchronously on the calling thread.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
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

        SharedPreferences prefs = getPlayerPrefs();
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
     * Repeat mode reaches the service through setRepeatMode, not by writing its playlist field,
     * and is then stored under REPEAT_MODE. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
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
     * -1 means no explicit colour: the toolbar theme's primary colour is used, and if the theme
     * attribute resolves to 0 the previous controlColor is kept. The accent colour starts equal to
     * the control colour and is replaced by the theme's secondary colour when the theme exists.
     * Only controlColor is applied as a tint on play, pause and stop and as text colour on the
     * title and time.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                controlColor = primaryColor;
            }
        } else {
            controlColor = color;
        }
        controlAccentColor = controlColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            controlAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    
    /**
     * Updates the seek bar and time label, then reposts itself every 1000 ms while the service is
     * playing. It stops rescheduling on the first run that finds playback stopped or paused. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
     * the time label, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Deferred autoplay requests from onCreate. Whichever of onServiceConnected or refreshList
     * first sees both a playlist and a bound service consumes them.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the timer could leave the label hidden halfway through a blink, so it is made
     * visible again. Nothing happens if the label has not been found yet.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop drops the reference.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Checks sources in order: the stored PLAYLIST_MODE preference, then the current playlist's
     * mode, then the service's, then SEQUENTIAL. For example, with no preference and no playlist
     * but a bound service in SHUFFLE, the result is SHUFFLE. A stored name that matches no
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Looks the label up on first use, so the text can be set before or after onCreate has cached
     * the view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing unless the bound service is playing this playlist. The title is refreshed only
     * when trackTitleView is null, as after playTrack or onStop cleared it. While playing, it
     * schedules progressUpdater one second out.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when playing and the service's playlist is this one; in
     * every other case play is shown and pause hidden. Buttons are found lazily, so a layout
     * without them is tolerated.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the lower-cased activity type plus "_event", which gives radio_event.
     */
    private static String getEventName()
    {
        String activityType = "Radio".toLowerCase();

        return activityType + "_event";
    }

    /**
     * Marks index current on the playlist and takes the item through the adapter, so index must
     * also be valid for the adapter's list; recyclerView must be non-null. It hands the playlist
     * to the service and starts it with TRACK_INDEX through startService, so playback does not
     * depend on the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi re-read the now-playing text,
            // since that method sets the title only while the view is null.
            trackTitleView = null;
            // Without a live binding, the same intent is used to bind and the method returns;
            // onServiceConnected then refreshes the controls once the service is available.
            if (! serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Track info state. It is saved in onSaveInstanceState and restored in onCreate so the info
     * dialog, or a pending lookup, survives recreation. trackInfoItem is non-null while a lookup
     * is pending.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * True when the playlist must be built by the manager from the resource arrays; decided in
     * onCreate and kept in instance state.
     */
    private boolean playlistExpandable;

    /**
     * True for any non-null value that differs from lastBadHtml. With lastBadHtml null, every
     * non-null input counts as new.
     */
    private boolean isNewHtml(String html)
    {
        boolean ret = (html != null && ! html.equals(lastBadHtml));

        return ret;
    }

    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * maps the name to a path and the file's existence decides.
     */
    private boolean isCachedFileOnDevice(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Moves the service onto a freshly loaded playlist without losing its position. Callers assign
     * playlist before calling, so the isEqualTo check compares the service's playlist with the new
     * one. A service playing an unrelated playlist, one not isSameAs the new object, causes an
     * early return and is left untouched.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is found in the new list by
                    // identity, then by uri. For example, index -1 with current item X, and X at
                    // position 5 of the new list, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // isValidIndex filters out -1, so a current item missing from the new list
                    // leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service has a playlist, including the
                // equal case, so the new object reports the same Playing or Paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or matched the new one. The service then
            // plays the new object, with player type 3 as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void unregisterTrackInfoReceiver() {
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
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the pending lookup first, so the progress dialog's cancel listener finds no task to
     * cancel. The dialog swap is then posted through the handler, so it runs on the handler's
     * thread even when a lookup callback arrives elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfoDialog(item, metadata);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads, then shows the dialog. Metadata
     * counts as absent when it is null or the same reference as StreamMetadata.empty().
     */
    private void showTrackInfoDialog(AudioItem item, StreamMetadata metadata)
    {
        String shoutcastMetadata = "";
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // getSongTitle must not return null. A non-empty song title is placed after a blank
            // line, giving for example the item title, two line breaks, then the song.
            String title = metadata.getSongTitle();
            if (title.length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
            } else {
                trackInfoTitle = item.title;
            }

            String status;
            // Any non-zero status counts as online. The block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            if (metadata.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            shoutcastMetadata = status + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastMetadata;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for the
        // station info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewHtml(item.uri);
    }

    private boolean needRefreshAction;

    /**
     * The manager skips reloading when the saved file is newer than maxAgeMillis, so 0 forces a
     * reload and 86400000 allows a file up to one day old.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent loadPlaylist = new Intent("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.action.LOAD",
                null, this, Radio154465_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio154465_playlist.json");
        // Will not reload the playlist if it is newer than the maxAgeMillis
        loadPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio154465_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id given in their own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View playbackControlsView = stub.inflate();
            if (playbackControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; recyclerView is used without null checks here and
        // in playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppLabels.getLabelId(this);
        }

        boolean needImmediateReload = false;

        // A visible info dialog or a pending lookup at save time sets needImmediateReload, which
        // forces a fresh playlist load below with maxAgeMillis 0.
        if (savedInstanceState != null) {
            needImmediateReload = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needImmediateReload;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needImmediateReload = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not
            // replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }        

        // Defer auto playing until after playlist has been loaded (if it is not loaded already)
        shouldAutoPlay = (savedInstanceState == null && ! launchedFromNotification);
        
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is sent. Otherwise an expandable playlist is requested from the
        // manager and a plain one is built from the resource arrays right here.
        if (! Radio154465_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio154465_track_types, R.array.Radio154465_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                if (showingTrackInfo || needImmediateReload) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }

                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // The non-expandable playlist is built from the files, titles, descriptions and
                // types arrays, with repeat off and shuffle from preferences, and shown
                // immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio154465/radio_playlist_43";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio154465_track_files, R.array.Radio154465_track_titles, R.array.Radio154465_track_descriptions, R.array.Radio154465_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                resourceBuilder.shuffleMode = resolveShuffleMode();

                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;

                resourceBuilder.ownerClassName = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On recreation the expandable and refresh flags come from the saved state, so they
            // are worked out again only on a fresh start. A running expansion restarts the
            // spinner, or defers it until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio154465_track_types, R.array.Radio154465_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio154465_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme's default control colour until onToolbarSwatchReady supplies a
        // swatch colour.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-built playlists are refreshed on restart. EXPANDED triggers a new
        // expansion, and SAVED reloads if the file is older than 24 * 3600 * 1000 = 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio154465_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Refresh the playlist if it has not been changed for 1 day.
                loadPlaylistIfStale(24 * 3600L * 1000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position and the playlist's state whenever the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Connects to the audio and cache services and registers the three local receivers, each
        // once. onStop undoes all of these, so they stay paired across start and stop cycles.
        playerType = PodcastPreferences.getPlayerType(this);

        /* Launch / connect to the Audio Service */
        if (! serviceBound && ! bindPending) {
            bindPending = true;
            // The START intent carries player type 3, the value this class assigns to playerType
            // everywhere it talks to the service.
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Refreshes the controls right away in case the service was still bound from earlier;
        // otherwise onServiceConnected does it later.
        updatePlaybackUi();
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one. Receivers, buttons and autoplay use this to ignore a service busy with another
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThisPlaylist = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

        return isPlayingThisPlaylist;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write it anyway.
        if (playlistExpandable) {
            if (! Radio154465_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) interrupts the sync task, whose loop checks isCancelled, before the
        // services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are reset here because an explicit unbindService does not call
        // onServiceDisconnected.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist carrying the path,
     * source, modes and owner class, then passes the resource array ids. The manager fills it,
     * saves it, and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylist = new Intent("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio154465_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio154465/radio_playlist_43";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        
        builder.shuffleMode = resolveShuffleMode();

        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.ownerClassName = this.getClass().getName();

        Radio154465_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio154465_track_files);
        expandPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio154465_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio154465_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio154465_track_types);
        expandPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio154465_playlist.json");
        expandPlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);

        startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use and otherwise points the existing adapter at the current
     * playlist, then restores the scroll position. After that it performs deferred autoplay under
     * the same rule as onServiceConnected: only when the service is stopped or paused on another
     * playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    R.layout.audio_list_row_radio154465));
        } else {
            PlaylistAdapter2 existingAdapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (existingAdapter != null) {
                existingAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // If the playlist or the service is still missing, both autoplay flags stay set for
        // onServiceConnected to use later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! (isPlayingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no explicit track and no autoplay request, the method returns here, leaving
                // shouldAutoPlay false.
                if (! shouldAutoPlay) {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! (isPlayingThisPlaylist))) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }
    
    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled and its references dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so onPrepareDialog can
        // restore the same spot after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Restore the list's scrolled-to position */
    private void restoreListScroll()
    {
        // Reads from the activity's own preference file. The saved index defaults to 0, the top of
        // the list.
        SharedPreferences todoListPreferences = getPreferences(MODE_PRIVATE);
        
        if (todoListPreferences != null) {
            int n = todoListPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(n);
            }
        }
    }

    private void saveListState()
    {
        int n = 0;

        // The first completely visible row is stored, or 0 when none is. The playlist's playback
        // state name and current index are stored next to it, and nothing is written while the
        // layout manager is missing.
        if (layoutManager != null) {
            n = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == RecyclerView.NO_POSITION) {
                n = 0;
            }
            
            SharedPreferences todoListPreferences = getPreferences(MODE_PRIVATE);
            if (todoListPreferences != null) {
                SharedPreferences.Editor todoListPreferencesEditor = todoListPreferences.edit();
                if (todoListPreferencesEditor != null) {
                    todoListPreferencesEditor.putInt("listIndex", n);

                    if (playlist != null) {
                        todoListPreferencesEditor.putString("playerState", playlist.playbackState.name());
                        todoListPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    todoListPreferencesEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* These items are shown in the action bar. */
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for manager-built playlists. If a refresh began before the
        // menu existed, startProgressWhenReady is set and the spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * If the refresh item exists, its action view is expanded and the flag cleared. If it does not
     * exist yet, the flag stays true so onCreateOptionsMenu can start the spinner once the item is
     * there.
     */
    private void startRefreshAnimation()
    {
        boolean ready = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            ready = false;
        }

        startProgressWhenReady = ready;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The scroll position is saved before the rebuilt playlist replaces the list, so
            // refreshList can restore it afterwards.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio154465");
                handled = true;
                break;
            case R.id.share:
            {
                StringBuilder shareText = new StringBuilder();
                // While the service has a track, the text is the listening_to line for its
                // now-playing text, plus the stream uri for remote items. Failing that, the
                // playlist's current item is described. An empty result falls back to the app's
                // label.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            ! nowPlayingText.equals(getString(R.string.no_track))) {
                        String listeningToTxt = getString(R.string.listening_to, nowPlayingText);
                        shareText.append(listeningToTxt);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText.append(" ");
                        }
                        shareText.append(nowPlaying.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    shareText.append(buildNowPlayingText(nowPlaying));
                }

                String nowPlayingText = shareText.toString();
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
            // The shuffle cases leave handled false, so the method returns the superclass's result
            // for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The stop item sends the service's stop action, just like the stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Describes an item for sharing. An untitled item uses its uri, or nothing. A titled one reads
     * Title (Artist, Album, Year), leaving out empty parts and the parentheses when all three are
     * empty, followed by the uri for remote items. For example, title T with only year Y gives T
     * (Y). The result is passed through listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";

        if (item != null) {
            String itemName = item.title;
            if (itemName == null || itemName.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            } else {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;

                StringBuilder text = new StringBuilder();
                text.append(itemName);

                if (haveArtist || haveAlbum || haveYear) {
                    text.append(" (");

                    if (haveArtist) {
                        text.append(itemArtist);
                        if (haveAlbum) {
                            text.append(", ");
                            text.append(itemAlbum);
                        }
                        if (haveYear) {
                            text.append(", ");
                            text.append(itemYear);
                        }
                    } else if (haveAlbum) {
                        text.append(itemAlbum);
                        if (haveYear) {
                            text.append(", ");
                            text.append(itemYear);
                        }
                    } else if (haveYear) {
                        text.append(itemYear);
                    }

                    text.append(")");
                }

                if (item.isRemote()) {
                    // Track has a URL specified
                    if (text.length() > 0) {
                        text.append(" ");
                    }
                    text.append(item.uri);
                }

                result = text.toString();
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        android.support.v7.app.AlertDialog.Builder builder;

        // The info dialog's view is inflated here and kept in trackInfoView, so onPrepareDialog
        // and onSaveInstanceState can reach its fields and scroll view.
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater infoInflater = LayoutInflater.from(this);
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                result = builder.create();

                break;
            }
            // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
            // the next showDialog builds a new one.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;

                progress.setMessage(getString(R.string.getting_track_info));

                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                result = super.onCreateDialog(id);
                break;
            }

        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, station metadata, description) is shown with
                // its heading and line only when its text is non-empty; otherwise all three views
                // are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        trackTitleText.setText(text);
                    }

                    View artistClearHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistClearLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistClearHeading != null) {
                            artistClearHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistClearLine != null) {
                            artistClearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackArtistText != null) {
                            trackArtistText.setText(trackInfoArtist);
                            trackArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistClearHeading != null) {
                            artistClearHeading.setVisibility(View.GONE);
                        }
                        if (artistClearLine != null) {
                            artistClearLine.setVisibility(View.GONE);
                        }
                        if (trackArtistText != null) {
                            trackArtistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbumText != null) {
                            trackAlbumText.setText(trackInfoAlbum);
                            trackAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbumText != null) {
                            trackAlbumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackYearText != null) {
                            trackYearText.setText(trackInfoYear);
                            trackYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackYearText != null) {
                            trackYearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackShoutcastText != null) {
                            trackShoutcastText.setText(trackInfoShoutcast);
                            trackShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackShoutcastText != null) {
                            trackShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling earlier would have no content height to move through.
                            final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (trackInfoScrollView != null) {
                                trackInfoScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts a lookup each time the progress dialog is prepared. The listener's callbacks
            // end in showTrackInfo or a posted removeDialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried for station metadata by StreamInfoTask, unless
                    // isNewHtml says this uri was the last bad one, in which case the dialog opens
                    // without metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo newTrackInfo) {
                                }

                                @Override
                                public void onMetadata(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onFailure(final String error, int code) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        } else {
                            // Display an info dialog for the live stream, but without the metadata
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                        break;
                    } else {
                        trackInfoItem = item;

                        // If the fetched item has its own metadata it is shown; otherwise the
                        // original item is shown. A failure also shows the original item, so the
                        // user still gets a dialog.
                        final TrackInfoTask.ItemListener infoListener = new TrackInfoTask.ItemListener() {
                            @Override
                            public void onTrackInfo(final AudioItem newTrackInfo) {
                                if (newTrackInfo.hasMetadata()) {
                                    showTrackInfo(newTrackInfo, StreamMetadata.empty());
                                } else {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            }

                            @Override
                            public void onMetadata(final StreamMetadata metadata) {
                            }

                            @Override
                            public void onFailure(final String error, int code) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };

                        // Bundled assets are opened from the assets folder, prefixed by the
                        // playlist's folder when one is set, and read by AssetInfoTask. Other
                        // items go to RemoteInfoTask by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String filePath;
                                if (folder == null || "".equals(folder)) {
                                    filePath = fileName;
                                } else {
                                    filePath = folder + '/' + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No pending item means nothing to look up, so the progress dialog is removed
                    // at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not the intent, so it
     * must be set before startService.
     */
    private void savePlaylist()
    {
        Intent savePlaylist = new Intent("com.mivorio.dev278432.app416902.Radio154465.PlaylistManager.action.SAVE",
                null, this, Radio154465_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio154465_playlist.json");
        Radio154465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play resumes the playlist's current index, or index 0 when no playlist exists,
                // on the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio154465");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves, and the rows are rebound to show
                // it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and any other mode, judged by the effective mode from
                // resolveShuffleMode, and toasts the new state.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat
                // mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        // Do nothing
                        break;
                }
            }
        }
    }

    /**
     * itemId is the track index placed in the menu by onCreateItemContextMenu; -1 goes to the
     * superclass. Each branch may leave a service intent in `intent`, which is started once at the
     * end; trackPlay triggers the play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        Intent intent = null;
        boolean trackPlay = false;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_SET_RINGTONE:
                // Each sound case first needs the WRITE_SETTINGS capability. Without it the user
                // goes through the settings flow, and onActivityResult resumes the request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(DOWNLOAD_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(DOWNLOAD_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(DOWNLOAD_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(DOWNLOAD_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(DOWNLOAD_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(DOWNLOAD_FOR_ALARM, itemId);
                    }
                }
                break;
            // The item to look up is stored before showDialog, because onPrepareDialog reads
            // trackInfoItem to start the lookup.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_SOUND_LINK:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            // Downloads the item and then plays it. The player intent is wrapped in a
            // PendingIntent that the cache service fires after the download. It carries the track
            // index, playlist id, manager prefix, title, and a second PendingIntent that reloads
            // the playlist file. Each PendingIntent takes a fresh request code from
            // RequestCodes.next.
            case CONTEXT_MENU_ADD_TO_CACHE_STREAM:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        Playlist filePlaylist = playlist;
                        String itemName = audioItem.title;
                        Intent streamIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                                this, AudioService.class);
                        streamIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
                        streamIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (filePlaylist != null) {
                            streamIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", filePlaylist.id);
                        }
                        streamIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio154465_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            streamIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", itemName);
                        }

                        Intent loadPlaylist = Radio154465_PlaylistManager.createLoadIntent(this, "Radio154465_playlist.json");
                        streamIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                        PendingIntent playerIntent = PendingIntent.getService(this, requestId, streamIntent, 0);

                        if (playerIntent != null) {
                            // The bound service is called directly when available; otherwise a
                            // DOWNLOAD intent with the same uri and player intent is started.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playerIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playerIntent);
                                startService(downloadIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Without the bound cache service, the download goes through a service
                        // intent that the common startService at the end sends.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            intent = downloadIntent;
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_INDEPENDENT_PLAYBACK:
            case CONTEXT_MENU_INDEPENDENT_PLAYBACK_AUDIO_CACHE_SERVICE:
                playTrack(itemId);
                trackPlay = true;
                break;
            // Pause and stop act only when the chosen row is the current item of the playlist the
            // service is playing.
            case CONTEXT_MENU_PAUSE_PLAYBACK:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                }
                break;
            case CONTEXT_MENU_STOP_PLAYBACK:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                }
                break;
            // Resets the stored playback progress to 0 for the chosen item. For the service's
            // current item it also resets the player's position. Rows are rebound only if
            // something changed.
            case CONTEXT_MENU_REMOVE_FROM_PLAY_QUEUE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
            {
                // Deletion goes to the bound cache service, or through a DELETE intent when the
                // service is unbound.
                if (playlist != null) {
                    AudioItem fileItem = playlist.getItem(itemId);
                    if (fileItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", fileItem.uri);
                            intent = deleteIntent;
                        } else {
                            audioCacheService.deleteDownload(fileItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent);
        }

        if (trackPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio154465");
        }

        return true;
    }
    
    /**
     * A missing TelephonyManager is treated as having a radio. Only PHONE_TYPE_NONE reports no
     * radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. The permission
     * request code equals type, so onRequestPermissionsResult can tell which sound was asked for.
     * If the permission is already granted, the sound is set at once and the pending state is
     * cleared.
     */
    private void setSoundWithPermission(int type, int itemId)
    {
        pendingRequestType = type;
        pendingItemIndex = itemId;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system recommends a rationale, a dialog explains it first, and its positive
            // button asks using the stored pendingRequestType. Negative or cancel clears the
            // pending request.
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                int messageResId = R.string.file_save_permission_request;

                showPermissionDialog(getString(messageResId),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio154465.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = NO_REQUEST;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = NO_REQUEST;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted
            switch (type) {
                case DOWNLOAD_FOR_RINGTONE:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case DOWNLOAD_FOR_NOTIFICATION:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case DOWNLOAD_FOR_ALARM:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Unknown request, ignore
            }
            pendingRequestType = NO_REQUEST;
            pendingItemIndex = -1;
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only or absent storage
     * gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code picks the sound type, while the index comes from pendingItemIndex
        // stored before the request. Only the first grant result is checked, and the pending state
        // is cleared whatever the outcome.
        switch (requestCode) {
            case DOWNLOAD_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case DOWNLOAD_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case DOWNLOAD_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = NO_REQUEST;
        pendingItemIndex = -1;
    }

    /**
     * The same listener handles both buttons and tells them apart by its which argument;
     * cancelAction handles back or outside taps.
     */
    private void showPermissionDialog(String requestMessage,
                                      DialogInterface.OnClickListener retryAction,
                                      DialogInterface.OnCancelListener cancelAction)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(requestMessage);

        builder.setPositiveButton(android.R.string.ok, retryAction);

        builder.setNegativeButton(android.R.string.cancel, retryAction);

        builder.setOnCancelListener(cancelAction);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Stores the request and asks the user to open the system screen for this package's
     * write-settings permission. The return lands in onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int type, int itemId)
    {
        pendingRequestType = type;
        pendingItemIndex = itemId;

        int messageResId = R.string.write_settings_permission_request;
        showPermissionDialog(getString(messageResId),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = NO_REQUEST;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = NO_REQUEST;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before API 23 (M) this capability is granted with the app, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. On success SetRingtoneService
     * gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemId, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;

                if (playlist.isValidIndex(itemId)) {
                    ringtoneItem = playlist.getItem(itemId);
                }

                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; every caller in this class passes one of the three constants.
     */
    private String getSoundTypeName(int type)
    {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringResId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // After the settings screen the capability is checked again. If granted and a request
            // is still pending, setSoundWithPermission continues to the storage permission step;
            // otherwise the pending request is dropped.
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                boolean hasPermission = canWriteSettings();
                if (! hasPermission) {
                    pendingRequestType = NO_REQUEST;
                    pendingItemIndex = -1;
                } else if (pendingRequestType != NO_REQUEST && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
                break;
            default:
                // Do nothing
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to install the layout; audio_main must contain the stub, list,
        // controls and ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container once the base class signals a
        // delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor)
    {
        // -1 means the swatch has no background colour, so the controls keep their background. A
        // swatch text colour of -1 likewise falls back to the theme colour inside
        // applyToolbarColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTextColor);
    }
}
