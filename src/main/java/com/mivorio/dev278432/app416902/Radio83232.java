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

// Radio Station Audio Activity (Stop button)
public class Radio83232 extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter2.ItemClickListener,
    PlaylistAdapter2.ContextMenuListener
{
    /**
     * Receives the playback service's local broadcasts, which onStart registers with five actions
     * and onStop unregisters. Each PlaybackState is turned into button visibility through
     * updateControls, a seek bar and time label reset, and a start or stop of the blinking time
     * label. Position, now-playing text and error broadcasts only touch the time label, seek bar
     * and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isPlayingOurPlaylist is false when the service is not connected, this activity has
            // no playlist, or the service's playlist fails isSameAs against ours. In each of those
            // cases every action, errors included, is dropped, so playback started from another
            // screen cannot change these controls.
            if (isPlayingOurPlaylist() == false)
                return;
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the sender must always include a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause is shown while the
                    // track loads. The blink is stopped and the time label forced visible because
                    // a previous pause may have left it in its hidden phase; the seek bar and time
                    // then restart from zero for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateProgress re-reads the position from the service and schedules
                        // progressUpdater, which keeps the time label moving once a second while
                        // the service reports playing.
                        updateProgress();
                        updateControls(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Passing false shows the play button and hides pause. Starting the blink
                        // leaves the frozen position on screen but flashes it, driven by the
                        // Runnable given to BlinkTimer below.
                        updateControls(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a stop broadcast that arrives after a
                        // restart looks the view up again before resetting it to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText mirrors the last setTrackTitle call. The title is blanked
                        // only when it is not already the no-track placeholder, so a placeholder
                        // set earlier stays visible after the stop.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change rebinds all rows, so each row that reflects the current track
                // or player state is redrawn. recyclerView is assigned in onCreate, before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent. Both branches update the time
                    // label; only the first moves the seek bar, which is null between onStop and
                    // its next lookup.
                    final int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track placeholder, so the title never
                // goes blank on this path.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    // Check current state and make sure it really is still playing
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // When the service has already stopped, a late non-empty text is replaced
                        // by an empty title unless the title currently shows the placeholder; in
                        // that case the received text is shown as it is.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                //Do nothing
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                // A null message leaves the current title untouched; otherwise the error text
                // replaces the track title in the same view.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the results of Radio83232_PlaylistManager requests. LOADED and EXPANDED both adopt
     * the manager's static last playlist, reset its repeat mode and reapply the stored shuffle
     * mode; NOT_LOADED falls back to a fresh expansion; ERROR only stops the refresh spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceHadPlaylist;
                // The check runs before playlist is replaced, because isSameAs must compare the
                // service's list with the one this screen showed until now. It is also true when
                // the service holds no playlist at all, and it is false whenever audioService is
                // null, which guards the later audioService call.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    // Playlist was loaded in service or isn't loaded at all
                    serviceHadPlaylist = true;
                } else {
                    // Playlist belongs to another activity
                    serviceHadPlaylist = false;
                }
                // Repeat is reset to OFF on every load even though setRepeatMode stores
                // REPEAT_MODE in preferences; shuffle comes from getPlaylistMode, which prefers
                // the stored PLAYLIST_MODE.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83232_PlaylistManager.getLastPlaylist();
                // Without a last playlist nothing changes: the old list, adapter and service state
                // stay as they were.
                if (loadedPlaylist == null) {
                    return;
                }
                // Restore saved properties
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Restore state and track info
                syncPlaylistWithService(playlist);
                refreshAdapter();
                // Writing the playlist back at once stores the modes just applied. savePlaylist
                // also passes the same object to setLastPlaylist before sending the SAVE intent.
                savePlaylist();
                if (serviceHadPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                // Refreshes time and buttons for the adopted list. updateProgress does nothing
                // unless the service now holds this playlist.
                updateProgress();
                // A paused track would otherwise show a static time after reload, so the blink is
                // resumed here just as onServiceConnected does.
                if (audioService != null
                    && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy to load, the playlist is rebuilt from the resource arrays,
                // and expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ownership check as for a load, and for the same reason it runs before
                // playlist is overwritten.
                boolean serviceHadPlaylist;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    // Playlist was loaded in service or isn't loaded at all
                    serviceHadPlaylist = true;
                } else {
                    // Playlist belongs to another activity
                    serviceHadPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83232_PlaylistManager.getLastPlaylist();
                // Unlike the load path, nothing is saved here; the EXPAND intent already asked the
                // manager to save after expanding.
                if (loadedPlaylist != null) {
                    // Restore saved properties
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restore state and track info
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (serviceHadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when no playlist came back, so a failed expansion
                // does not leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle errors
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect; any other status is ignored.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the playback service's current state. The radio field must be set
     * before execute, because doInBackground dereferences it at once. The Boolean result says
     * whether any record changed, and onPostExecute then rebinds the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio83232 radio;
        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // keeps the list from being redrawn.
            if (radio.playlist != null && radio.cacheService != null) {
                // Read once per run; queued items are only handed to requestDownload while it is
                // true.
                final boolean canDownload = NetworkState.isDownloadAllowed();
                boolean updated = false;
                if (radio.audioService != null) {
                    // ourPlaylist decides whether the service's current item belongs to this list.
                    // Otherwise the comparison item is AudioItem.empty(), so currentTrack is
                    // computed against that item instead of the service's track.
                    final boolean ourPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    final AudioItem currentItem = ourPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // onStop calls cancel(true), and this check lets a long list stop between
                        // items instead of finishing the whole loop.
                        if (isCancelled())
                            break;
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);
                            // Only items already known to the cache are reconciled; an item
                            // outside the cache can still get the service-state override further
                            // down.
                            if (radio.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // A complete record whose file is gone, or whose fileName is null
                                // or empty, is marked incomplete but stays in the cache index.
                                if (cacheItem.complete) {
                                    // A null or empty fileName counts as a missing file.
                                    boolean exists = radio.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (exists == false) {
                                        radio.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // Non-pinned item
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = radio.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            radio.cacheService.setComplete(uri, true);
                                        } else {
                                            // Mark item as not having any files
                                            radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Requests a download only for a QUEUED item that is downloadable
                                // and not a live stream, and only while downloading is allowed.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) { // Queued and we have a connection
                                    boolean remoteParse = item.isDownloadable() && !item.type.isLiveStream();
                                    if (remoteParse) {
                                        radio.cacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (ourPlaylist == false || currentTrack == false) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Override the cached state with the state reported by AudioService
                            if (ourPlaylist && currentTrack) {
                                // Streaming playback gives STREAMING, local playback gives
                                // PLAYING, and a pause gives PAUSED. Any other service state takes
                                // the continue, which skips marking the run as updated and leaves
                                // the record as it is.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Proceed without audioService
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (radio.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean exists = radio.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (exists == false) {
                                        radio.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // Non-pinned item
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = radio.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            radio.cacheService.setComplete(uri, true);
                                        } else {
                                            // Mark item as not having any files
                                            radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // True as soon as at least one record was changed during the loop.
                return updated;
            }
            return false;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView still exists.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // System Overrides
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83232_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // parentChecker is a single static instance shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Builds the screen and restores state. It inflates the radio controls into their ViewStub,
     * wires the buttons and list, reads the track-info and title state back from the bundle,
     * decides whether to auto-play, and then gets a playlist. That happens by asking the manager
     * to load it, by building it directly from resource arrays, or by waiting for a load that is
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83232_activity_title);
        // The stub is replaced by the radio_controls layout. With NO_ID as inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if the field is still empty and gets this activity as
        // click listener, so onClick dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks a label id not yet looked up; it is used when share text falls back to the app
        // label.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        // True when the track info dialog was showing or a lookup was running before recreation;
        // it later switches the playlist load's maximum age from 86400000 ms to 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The key is written only while a lookup is pending, so it reads back as null
            // otherwise.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitle puts the text on screen and stores it in statusText
            // again.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // An explicit track index is honoured only on a fresh launch, so recreation cannot
            // replay it; -1 means no index.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a fresh launch that did not come from the notification auto-plays the first track;
        // recreation and notification launches leave the player as it is. A track index from the
        // intent of a notification launch is still honoured.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // Three paths. If the manager is not busy and the list is expandable, a load is requested
        // and the refresh action is enabled. If it is not expandable, the playlist is built here
        // at once. If a load is already running, no second request is sent; only the flags and
        // spinner are restored.
        if (!Radio83232_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83232_track_types,
                    R.array.Radio83232_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A normal launch passes a maximum age of 86400000 ms (24 hours); with the track
                // info dialog showing or pending it passes 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Uses the same path and resource arrays as expandPlaylist, with the stored
                // shuffle mode, repeat OFF and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83232/radio_playlist_54";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio83232_track_files,
                        R.array.Radio83232_track_titles,
                        R.array.Radio83232_track_descriptions,
                        R.array.Radio83232_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // audioService is still null at this point, because binding starts in onStart, so
                // refreshAdapter only attaches the adapter and leaves auto-play to
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // A recreated instance already restored both flags from the bundle, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83232_track_types,
                        R.array.Radio83232_track_files);
            }
            if (Radio83232_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation records progressPending when the menu does not exist yet,
                // and onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the primary color from the toolbar_theme attribute.
        applyThemeColor(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Inflates the options menu. The share item is kept only while shareActionEnabled is set, and
     * the refresh item only while the playlist can be refreshed; refreshMenuItem keeps a reference
     * to it for the spinner, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                // Start it now
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes later start and stop calls on the spinner fall back to
            // the progressPending flag alone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the options menu. Actions handled here return true; the shuffle items, repeat items
     * without a playlist and unknown ids also reach the base class through
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The go-to-current-track item only shows a toast on this screen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position first lets refreshAdapter scroll back to it when the
                // expanded list replaces the current one.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83232");
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text unless it is the
                // placeholder, plus the URI for a remote item. Without a service track it comes
                // from the list's current item, and the last fallback is the app label. Example:
                // song "News" on a remote item with URI u gives the listening_to text for "News",
                // then a space and u.
                String nowPlaying = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null
                            && songTitle.length() > 0
                            && songTitle.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appLabel = AppLabels.getLabel(this, appLabelId);
                    nowPlaying = getString(R.string.listening_to, appLabel);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled is set false after changing the mode, so the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items change the mode only when a playlist exists; otherwise they are
                // passed to the base class.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.stop: {
                // Stopping goes through an intent with the service's own stop action, addressed to
                // the service's concrete class, rather than a direct call on the bound object.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }
    /**
     * Creates the two managed dialogs: 2 is the track info dialog and 3 is the progress dialog
     * shown while track info is fetched. Both close paths of dialog 2 clear showingTrackInfo, so
     * onSaveInstanceState stops recording it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: { // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog; // For return value
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the running lookup and
                            // removes dialog 3, so the next showDialog(3) creates it fresh.
                            // Without a pending task, cancelling does nothing more.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }});
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the fields from the stored
     * info values; artist, album, year, stream data and description each show their heading,
     * divider and text only when non-empty. For dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText((infoTitle != null && infoTitle.length() > 0)
                                ? infoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(infoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(infoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(infoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(infoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(infoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has been laid
                                // out. trackInfoScrollY comes from the bundle after recreation and
                                // is reset to 0 for each new lookup.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Without a pending item, for example after the lookup was cleared, dialog 3 is
                // removed in a posted Runnable that runs after this prepare call returns.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch stream metadata only when isNewHtml accepts the URI,
                    // which means it is non-null and differs from lastBadHtml; otherwise the
                    // dialog opens with empty metadata.
                    if (item.type.isLiveStream()) {
                        // Stream
                        if (isNewHtml(item.uri)) {
                            // Stream metadata AND web page
                            pendingItem = item;
                            // The listener hands the result to showTrackInfo, which clears the
                            // pending fields and posts the dialog change to the handler.
                            StreamInfoTask.DownloadListener2 listener =
                                new StreamInfoTask.DownloadListener2() {
                                    @Override
                                    public void onMetadata(final StreamMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Stream metadata ONLY (no web page)
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Track
                        pendingItem = item;
                        // Track lookups report through this listener. The dialog work is posted to
                        // handler, which was created with the activity on its main thread, before
                        // views are touched.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Without metadata the item's own title is used and
                                            // artist, album and year are blanked.
                                            if (metadata != null) {
                                                infoTitle = metadata.title;
                                                infoAlbum = metadata.album;
                                                infoArtist = metadata.artist;
                                                infoYear = metadata.year;
                                            } else {
                                                infoTitle = item.title;
                                                infoAlbum = "";
                                                infoArtist = "";
                                                infoYear = "";
                                            }
                                            infoShoutcast = "";
                                            // The description always comes from the playlist item,
                                            // not from the fetched metadata.
                                            infoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened relative to the playlist folder. Example: folder
                        // "a" and URI "b.mp3" give "a/b.mp3"; a null or empty folder uses the URI
                        // as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String fullPath;
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder)) {
                                    fullPath = fileName;
                                } else {
                                    fullPath = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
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
                            // Non-asset tracks are looked up through RemoteInfoTask using the
                            // item's URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    /**
     * Returning from the system write-settings screen: if the permission is now granted, the saved
     * request resumes through the storage-permission step; otherwise the pending request and track
     * are cleared. The base class is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case (Radio83232.SETTINGS_REQUEST) : {
                // Check if the app has permission to write to the system settings
                if (canWriteSettings()) {
                    // Both pending values must be set; the settings screen result alone does not
                    // say which sound or track was meant.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Clear
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Reads the player type preference, binds the playback service with a START intent that
     * carries PLAYER_TYPE 3, binds the cache service and registers the three receivers.
     * bindRequested keeps a second bind from starting while the first connection is pending; each
     * registration here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START",
                                        null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver is created and registered only when its field is null, which onStop restores,
        // so no receiver is registered twice.
        if (audioReceiver == null) {
            // Setup broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            // Setup broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Setup broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // audioService keeps its reference through onStop, so on a restart this refreshes the time
        // and buttons before the new connection arrives.
        updateProgress();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so refreshAdapter can restore it on the
        // next list rebind.
        saveScrollPosition();
        retainingInstance = false;
    }
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters all receivers and releases two view references. Resetting
     * bindRequested lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
            && Radio83232_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // Release views
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressPending, so a spinner request does not
        // carry over past this stop.
        stopRefreshAnimation();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Cancels a running track or stream lookup with interruption and drops the service reference
     * before the base class finishes destruction.
     */
    @Override
    public void onDestroy() {
        // Cancel any pending track or stream info tasks
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Maps each request code to a ringtone type and calls setAsSound with the stored track index
     * when the first result is granted. The pending values are cleared afterwards for every code,
     * including ones passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PHONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Stores the track-info dialog state, the title and the refresh flags under the keys onCreate
     * reads back. The scroll offset is taken from the live dialog view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * On return to this screen an expandable playlist is refreshed according to the manager's
     * status: EXPANDED triggers a new expansion and SAVED a load with a 24-hour maximum age. Any
     * other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio83232_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Marks that the instance is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------------------------

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Item whose info is being fetched for dialog 3. It is set by the track-info context action
     * and cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI that isNewHtml compares stream URIs against; a live stream whose URI equals it skips the
     * web lookup. It is kept in the bundle under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown with the stored info; the dialog's OK and cancel both
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * These info strings feed dialog 2 and are saved in and restored from the instance bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the description area, saved while dialog 2 is open and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    //----------------------------------------------------------------------------------------------
    // View Members
    //----------------------------------------------------------------------------------------------

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the blink: each tick shows the time label when true, hides it when false, then
     * flips the flag.
     */
    private boolean blinkVisible;
    // Toggles the current time view while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Starting from false, the first tick hides the label and the second shows it again.
            // The Stopped, Preparing and Playing handlers force it visible when they stop the
            // blink.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Root view of the track info dialog, set in onCreateDialog and read when the dialog is
     * prepared or the state is saved.
     */
    private View trackInfoView;

    //----------------------------------------------------------------------------------------------
    // Other Members
    //----------------------------------------------------------------------------------------------

    int appLabelId = -1;
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared against the
     * no-track placeholder before the title is cleared.
     */
    private String statusText;
    /**
     * True when the track list comes from the playlist manager; it gates the refresh action,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification; cleared once auto-play
     * has been decided in refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, after which mode changes made here act on the object the service holds.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity on its main thread; lookup callbacks post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu is created and whenever the refresh item was removed; the spinner
     * methods then fall back to progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
     * it and clears the flag.
     */
    private boolean progressPending;
    /**
     * True when the menu should offer refresh; restored from the bundle and set together with
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * With these flags false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    //----------------------------------------------------------------------------------------------
    // Others (alphabetical)
    //----------------------------------------------------------------------------------------------

    private void applyThemeColor(int color) {
        // -1 reads the primary color of the toolbar_theme resource; when the attribute resolves to
        // no resource, themeColor keeps its previous value. Any other value is used as the theme
        // color directly.
        if (color == -1) {
            int paletteRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, paletteRes));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        secondaryColor = themeColor;
        // The secondary color is derived from the same theme resource and the chosen theme color;
        // it stays equal to themeColor when that resource is missing.
        int paletteRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, paletteRes), themeColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN and the title and time text are
        // recolored, each only when its view exists.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(themeColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * activityColor, unless -1, becomes the background of the controls bar. toolbarColor is passed
     * on to applyThemeColor, where -1 falls back to the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int activityColor, int toolbarColor) {
        if (activityColor != -1) {
            this.toolbarColor = activityColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(toolbarColor);
    }
    private boolean isNewHtml(String html) {
        // False for a null value or one equal to lastBadHtml. Example: with lastBadHtml "x", "y"
        // gives true and "x" gives false.
        return (html != null) && !html.equals(lastBadHtml);
    }
    private void refreshAdapter() {
        // Creates the adapter on first use, otherwise swaps in the current playlist, then restores
        // the saved scroll position. With both playlist and service available it decides
        // auto-play: an explicit track from the launch intent wins over the first track, and
        // playback starts only when the service is stopped, or paused on another playlist.
        if (recyclerView == null)
            return;
        RecyclerView recycler = recyclerView;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter2(this, this, this,
                    playlist, R.layout.audio_list_row_radio83232));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The explicit index is consumed whether or not it played, so a later rebind cannot
            // start it again.
            if (autoPlayTrack >= 0) {
                boolean isOurService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && isOurService == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending == false) {
                // With nothing pending the method returns here and leaves autoPlayPending
                // untouched.
                return;
            } else {
                // Auto-play the first track
                boolean isOurService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && isOurService == false)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so later list refreshes do not restart playback.
            autoPlayPending = false;
        }
    }
    private void startRefreshAnimation() {
        // With the menu item present the spinner starts at once; otherwise progressPending asks
        // onCreateOptionsMenu to start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    private void stopRefreshAnimation() {
        // Collapses the spinner if the item exists and always clears the deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority: the PLAYLIST_MODE preference, then the current playlist, then the service,
        // then SEQUENTIAL. valueOf throws when the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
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
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the local playlist and to the service's playlist, which may be the
        // same object, then stores it with a synchronous commit. The toast appears only for a
        // non-empty message.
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
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service, the local playlist and the REPEAT_MODE preference in that order,
        // skipping whichever is missing.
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
    // Takes over the current track and player state from the service's playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service's playlist differs by
        // isEqualTo from the current one and isSameAs the new one, the service's current track
        // index is carried over. The service's state is copied, and the new playlist is handed to
        // the service even when it held none before.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service holds a list that belongs elsewhere, so the method returns
                        // without touching the service or the new playlist.
                        return;
                    }
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI. Example: service index 3 but its current item sits at
                    // position 5 of the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the two lists compare equal.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    private void restoreScrollPosition() {
        // Reads listIndex from this activity's private preferences, defaulting to the first row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are stored alongside the scroll index
                    // only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void updateProgress() {
        // Acts only when the service holds this playlist. The title is refetched only when the
        // view reference was released. A position of -1 shows 0:00, and while playing
        // progressUpdater is scheduled 1000 ms later.
        if (audioService != null && isPlayingOurPlaylist()) {
            // Show progress if it has been initialized
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }
    private void updateControls(boolean playing) {
        // Pause is visible only while playing this activity's playlist, and play is visible in
        // every other case; the stop button is never changed here.
        final boolean playingOurPlaylist = (playing && isPlayingOurPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingOurPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingOurPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private void showToast(String message) {
        // Empty or null messages are ignored; the single Toast is created lazily and its text
        // replaced before each show.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called from the stream lookup listener. It clears the pending fields at once, then on
        // the handler removes the progress dialog and opens dialog 2 with stream details, blanking
        // artist, album and year.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // StreamMetadata.empty() is compared by reference, so only that exact instance
                    // counts as having no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is added after two line separators. Example: station "Radio
                        // One" and song "Song" give "Radio One", a blank line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // A non-zero status selects the online text and zero selects offline; the
                        // listener counts and bitrate follow on separate lines.
                        String status = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo = status + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        infoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    infoShoutcast = shoutcastInfo;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    private void playTrack(int track) {
        // Marks the track as current in the local playlist, then takes the item from the adapter.
        // The service is only told to play when both the item and the service exist. recyclerView
        // must already be set, since its adapter is read without a null check.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem current = adapter != null ? adapter.getItem(track) : null;
        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action carries the track index. The service's playlist was set just before,
            // so the index refers to this list.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", track);
            startService(serviceIntent);
            // Releasing the title view makes updateProgress fetch the new now-playing text.
            trackTitleView = null;
            // A service reference kept after onStop is no longer bound, so the same intent is used
            // to bind again and updateProgress waits for the connection.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }
    private boolean isPlayingOurPlaylist() {
        // False when any of the service, the local playlist or the service's playlist match is
        // missing.
        return (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }
    private void requestSoundPermission(int requestCode, int trackIndex) {
        // The pending pair is stored first because the rationale dialog and the permission result
        // arrive later and need both. The request code doubles as the runtime permission request
        // code, so onRequestPermissionsResult can tell which sound type was meant; with the
        // permission already granted, the sound is set at once and the pair cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to external storage
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // We can request the permission.
                                    ActivityCompat.requestPermissions(Radio83232.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // Clear
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // We can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case PHONE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    private static boolean isExternalStorageMounted() {
        // True only when the primary external storage reports MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // Stores the pending pair, then asks for confirmation. OK opens the system screen for
        // changing system settings for this app, and its result reaches onActivityResult with
        // SETTINGS_REQUEST; cancel or dismissal clears the pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permIntent.setData(
                                    Uri.parse("package:com.mivorio.dev278432.app416902"));
                            startActivityForResult(permIntent, SETTINGS_REQUEST);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // Clear
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clear
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is available or the phone type is anything but
        // PHONE_TYPE_NONE, so only devices reporting no phone radio count as lacking phone
        // service.
        return telephonyManager == null
                || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }
    private boolean canWriteSettings() {
        // Below API 23 (M) there is no separate write-settings grant, so true is returned without
        // a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    private void setAsSound(final int itemIndex, final int type) {
        // Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
        // phone service for ringtones. Each failure shows its own toast; on success
        // SetRingtoneService is started with the item, the playlist folder and the ringtone type.
        if (isExternalStorageMounted() == false) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null and leads to the could-not-get-item toast.
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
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
                return;
            }
        } else {
            Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            return;
        }
    }
    private void setCurrentTime(String message) {
        // The view is looked up lazily; without a time view the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the bundle still keeps the
        // latest title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    //Show dialog asking 'are you sure'
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the which value; back or
        // touch-outside goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    private String getRingtoneTypeName(int type) {
        int textId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(textId);
    }
    /**
     * Builds a row's context menu with the track index as item id and the action as group id,
     * which onContextItemSelected reads back. The track-info entry is added only for a non-null
     * item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null
            && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Radio83232.OTHER_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(Radio83232.RINGTONE_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Radio83232.NOTIFICATION_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Radio83232.ALARM_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Radio83232.SHARE_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Dispatches context menu actions by group, with the item id as track index. An id of -1 and
     * unknown groups go to the base class; every handled group returns true even when its guard
     * skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case Radio83232.RINGTONE_GROUP: {
                if (ringtoneEnabled) {
                    // With the write-settings grant present the chain moves on to storage
                    // permission; otherwise the settings screen is shown first and
                    // onActivityResult continues the chain.
                    if (canWriteSettings())
                        requestSoundPermission(
                                Radio83232.PHONE_PERMISSION_REQUEST, index);
                    else
                        requestSettingsPermission(
                                Radio83232.PHONE_PERMISSION_REQUEST, index);
                }
                break;
            }
            case Radio83232.NOTIFICATION_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(
                                Radio83232.NOTIFICATION_PERMISSION_REQUEST, index);
                    else
                        requestSettingsPermission(
                                Radio83232.NOTIFICATION_PERMISSION_REQUEST, index);
                }
                break;
            }
            case Radio83232.ALARM_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(ALARM_PERMISSION_REQUEST, index);
                    else
                        requestSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                }
                break;
            }
            case Radio83232.SHARE_GROUP: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    // Share text for the chosen row comes from getNowPlayingText, with the app
                    // label used when it is empty; each failure shows a toast and sends nothing.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String nowPlaying = getNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                String appLabel = AppLabels.getLabel(this, appLabelId);
                                nowPlaying = getString(R.string.listening_to, appLabel);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case Radio83232.OTHER_GROUP: {
                // Get audio track that was tapped
                if (playlist != null) {
                    // Setting pendingItem before showDialog(3) matters, because onPrepareDialog
                    // starts the lookup from that field.
                    AudioItem pending = playlist.getItem(index);
                    if (pending != null) {
                        pendingItem = pending;
                        showDialog(3);
                    }
                }
                break;
            }
            case Radio83232.CACHE_TRACK_GROUP: {
                // Downloads the track and plays it afterwards. A PendingIntent to AudioService
                // carries the track index, player type, playlist id, manager prefix and title,
                // plus a nested PendingIntent that reloads the playlist file. A bound cache
                // service receives it directly; otherwise it travels in a DOWNLOAD intent to
                // AudioCacheService.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own RequestCodes.next() value, so the play
                        // and reload PendingIntents stay distinct from each other and from earlier
                        // ones.
                        int requestCode =
                                RequestCodes.next();
                        Playlist listCopy = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (listCopy != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", listCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio83232_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        }
                        // Ask PlaylistManager to reload
                        Intent loadIntent =
                            Radio83232_PlaylistManager.createLoadIntent(this,
                            "Radio83232_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(
                            this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // A null PendingIntent produces the unable-to-start toast and no download
                        // is queued.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true, pendingIntent);
                            } else {
                                Intent queueIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", cacheItem.uri);
                                queueIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(queueIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83232");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case Radio83232.DOWNLOAD_TRACK_GROUP: {
                // Downloadable, non-live items are queued without autoplay: directly on a bound
                // cache service, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent queueIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", downloadItem.uri);
                            queueIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        } else {
                            cacheService.requestDownload(downloadItem.uri);
                        }
                    }
                }
                break;
            }
            case Radio83232.REMOVE_DOWNLOAD_GROUP: {
                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            // Both play groups start the chosen track through playTrack and log the same analytics
            // event.
            case Radio83232.PLAYER_PLAY_GROUP:
            case Radio83232.PLAYER_PLAY_TRACK_GROUP: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83232");
                break;
            }
            case Radio83232.PLAYER_PAUSE_GROUP: {
                // Pausing and stopping apply only when the service holds this playlist and the
                // chosen row is its current track.
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case Radio83232.PLAYER_STOP_GROUP: {
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case Radio83232.PLAYER_TRACK_POSITION_GROUP: {
                // Resets the service position when the row is the current track of this playlist,
                // and resets the cached progress to 0 whenever the cache service is bound. The
                // list is redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // Even if it isn't our service, the user may still need to clear it
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case Radio83232.CLEAR_CACHED_TRACK_GROUP: {
                // Deletes the cached file directly on a bound cache service, otherwise through a
                // DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (cacheService == null) {
                            Intent queueIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", deleteItem.uri);
                            startService(queueIntent);
                        } else {
                            cacheService.deleteFile(deleteItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    private void expandPlaylist() {
        // Sets the manager's last playlist to one built with the path, source, modes and owner but
        // no tracks added here. The EXPAND intent then passes the resource array ids, the file
        // name and SAVE_AFTER_EXPANDING, and the spinner starts once the request has been sent.
        Intent loadIntent =
                new Intent("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio83232_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio83232/radio_playlist_54";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83232_PlaylistManager.setLastPlaylist(expander.build());
        // Ask PlaylistManager to expand it
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83232_track_files);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83232_track_titles);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83232_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83232_track_types);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
            "Radio83232_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }
    private void loadPlaylist(long timeoutMillis) {
        // Ask PlaylistManager to reload
        Intent intent =
                new Intent("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.action.LOAD",
                null, this, Radio83232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83232_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }
    private void savePlaylist() {
        // The playlist is handed over through the static setLastPlaylist before the SAVE intent is
        // sent; the intent itself carries only the file name.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83232.PlaylistManager.action.SAVE",
                null,
                this,
                Radio83232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83232_playlist.json");
        Radio83232_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    private SharedPreferences getPrefs() {
        // Shared preferences file holding the shuffle and repeat modes, separate from the
        // activity-private preferences used for scroll position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts. Examples: artist "A" and
        // year "Y" give "T (A, Y)"; album "B" alone gives "T (B)"; none gives "T". Remote items
        // append a space and the URI. Without a title the URI alone is used, and a null item gives
        // an empty text; the result is then formatted through listening_to.
        String text = "";
        if (item != null) {
            if (item.title != null
                && item.title.length() > 0) {
                String title = item.title;
                String artistName = item.artist;
                String albumTitle = item.album;
                String publishDate = item.year;
                boolean haveArtist =
                    (artistName != null && artistName.length() > 0);
                boolean haveAlbum =
                    (albumTitle != null && albumTitle.length() > 0);
                boolean havePublishDate =
                    (publishDate != null && publishDate.length() > 0);
                boolean haveAny =
                    (haveArtist || haveAlbum || havePublishDate);
                if (haveAny) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artistName;
                        if (haveAlbum) {
                            text += ", " + albumTitle;
                            if (havePublishDate) {
                                text += ", " + publishDate;
                            }
                        } else {
                            if (havePublishDate) {
                                text += ", " + publishDate;
                            }
                        }
                    } else if (haveAlbum) {
                        text += albumTitle;
                        if (havePublishDate) {
                            text += ", " + publishDate;
                        }
                    } else if (havePublishDate) {
                        text += publishDate;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                if (item.uri != null
                    && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    // Context Menu Groups
    //----------------------------------------------------------------------------------------------

    private static final int RINGTONE_GROUP = 1;
    /**
     * Group ids used in the row context menu: onCreateItemContextMenu adds entries in some of
     * these groups, and onContextItemSelected dispatches on all of them with the track index as
     * item id.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int OTHER_GROUP = 6;
    private static final int CACHE_TRACK_GROUP = 11;
    private static final int DOWNLOAD_TRACK_GROUP = 12;
    private static final int REMOVE_DOWNLOAD_GROUP = 13;
    private static final int PLAYER_PLAY_GROUP = 14;
    private static final int PLAYER_PLAY_TRACK_GROUP = 15;
    private static final int PLAYER_PAUSE_GROUP = 16;
    private static final int PLAYER_STOP_GROUP = 17;
    private static final int PLAYER_TRACK_POSITION_GROUP = 18;
    private static final int CLEAR_CACHED_TRACK_GROUP = 19;

    //----------------------------------------------------------------------------------------------
    // Permission-check Requests
    //----------------------------------------------------------------------------------------------

    private int pendingRequestCode = -1;
    /**
     * -1 means no sound request is pending. The request methods set the pair, and every path that
     * ends a request clears it again.
     */
    private int pendingTrackIndex = -1;
    /**
     * These three values serve both as runtime permission request codes and as selectors of the
     * ringtone type; SETTINGS_REQUEST is the activity result code for the write-settings screen.
     */
    private static final int PHONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int SETTINGS_REQUEST = 50;

    //----------------------------------------------------------------------------------------------
    // Runnables
    //----------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service reports playing, and stops once
            // it does not. With a seek bar the seek bar carries the callback; without one the time
            // label does.
            if (audioService != null) {
                // Normal position detection
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 means the service has no position yet, so the label
                        // shows 0:00.
                        seekBar.setProgress(position); // -1
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    // Position detection with no seekbar
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Broadcast Receivers
    //----------------------------------------------------------------------------------------------

    private AudioServiceReceiver audioReceiver;
    /**
     * Each field is null while its receiver is not registered; onStart creates and registers it,
     * and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //----------------------------------------------------------------------------------------------
    // Callbacks
    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83232");
    }
    @Override
    public void onClick(View v) {
        // Control buttons. Play hands the current playlist to the service and sends its current
        // index, which is -1 when the list has none, or 0 without a playlist; pause and stop just
        // send the service's actions. Previous and next go through the service when it holds this
        // list, otherwise they move the local index and redraw the rows.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int currentIndex =
                            (playlist != null) ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", currentIndex);
                        serviceIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83232");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingOurPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingOurPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored or current
                    // mode, and confirms the new mode with a toast.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        String toast = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toast);
                    } else {
                        String toast = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a playlist without a
                    // repeat mode counts as OFF, and each step shows its own toast.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            String toast = getString(R.string.repeating_current_song);
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, toast);
                            break;
                        case ONE_TRACK:
                            String toast2 = getString(R.string.repeating_all_songs);
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, toast2);
                            break;
                        case ALL_TRACKS:
                            String toast3 = getString(R.string.repeat_is_off);
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, toast3);
                            break;
                    }
                    break;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Service Connections
    //----------------------------------------------------------------------------------------------

    // Music playback service (used to get and set player state)
    private AudioService audioService;
    /**
     * serviceBound is true only between connect and unbind or disconnect; bindRequested is true
     * from the bind call until onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connection the service is taken from the binder and controls are refreshed. A non-empty
     * service playlist that isSameAs ours replaces the local one, so both sides share one object;
     * an empty service gets our playlist; a service list that belongs elsewhere is left alone.
     * Auto-play then follows the same rules as in refreshAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null, which is why the steps below check audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update progress stuff
            updateProgress();
            if (audioService != null && isPlayingOurPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // Switch to service playlist
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // (Re)set service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play
                boolean isOurService = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && isOurService == false);
                // An explicit track index takes priority over auto-playing the first track; both
                // flags are cleared whether or not playback started, so it is decided only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    // Cache download service (used to get and set
    // offline playback status for list items)
    private boolean cacheBound;
    private CacheListener cacheLoader;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on every connection, always switching the service to the shared cache file
            // before merging the per-screen file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83232_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private CacheSyncTask syncTask;
    private int toolbarColor;
    private int displayRotation = -1;

    /**
     * Track index from the launch intent to play once the service is available; -1 means none.
     */
    private int autoPlayTrack = -1;
}
