/*
 * Displays a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a bound AudioCacheService for cached files. onCreate either builds the playlist from
 * resource arrays at once or asks Radio83221_PlaylistManager to load or expand it, and that
 * service answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers receivers. audioConnection then reconciles the activity's playlist with
 * the service's and runs any pending auto-play, while AudioServiceReceiver keeps title, time and
 * buttons in step with playback. User actions become intents sent to the service with
 * startService, and onStop saves, unbinds and unregisters what onStart set up.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the play, pause and stop buttons and as the playlist adapter's
 * item-click and context-menu listener, so taps on rows and on the control bar all end in
 * playTrack or in intents sent to AudioService.
 */
public class Radio83221 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Context-menu group ids: onContextItemSelected switches on the group id and reads the track
     * index from the item id. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM are also the
     * runtime-permission request codes, and requestRingtoneFromStorage switches on their literal
     * values 1, 2 and 3, so those numbers must stay as they are.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;

    /**
     * Group ids for cache and playback actions; each case in onContextItemSelected looks up the
     * playlist item at the track index carried in the menu item id.
     */
    private static final int ADD_TO_CACHE = 11;
    private static final int DOWNLOAD_TO_CACHE = 12;
    private static final int CANCEL_CACHE_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_CACHED_TRACK = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int CLEAR_CACHED_TRACK = 18;
    private static final int DELETE_CACHED_TRACK = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They are
     * a separate id space from the menu groups, so sharing the value 2 with SET_NOTIFICATION
     * causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request, and it stays apart from the codes 1 to 3 used for the storage
     * permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Resource id of the app label, -1 until onCreate looks it up; both share actions use it for
     * the fallback text when there is nothing about a track to share.
     */
    int appNameResId = -1;

    private int swatchColor;

    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and the
     * stop handlers compare it with the no-track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Ringtone request kept across the permission dialogs and the settings screen: the SET_ code
     * and the track index. Both are -1 when nothing is pending, and each path that finishes or
     * abandons a request sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the one
     * already showing instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Set by applyToolbarColor, which onCreate calls; these starting values remain only when the
     * toolbar theme attribute resolves to 0 in that call.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * bindRequested is set as soon as bindService is called, so onStart does not bind again while
     * a connection is still pending; serviceBound becomes true only in onServiceConnected. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set and cleared by cacheConnection and onStop; onStart binds the cache service only while it
     * is false.
     */
    private boolean cacheServiceBound;

    /**
     * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm items and
     * the matching cases in onContextItemSelected do nothing; sharing stays enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar with its icon; when
     * false it removes the item.
     */
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    private CacheListener pendingTask;

    /**
     * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop, so they only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cached view lookups. trackTitleView is also set to null by playTrack and onStop because
     * updateNowPlayingUi writes the service's now-playing text only while this field is null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * The activity's playlist. It may be built directly in onCreate, replaced by the service's
     * instance in onServiceConnected, or replaced by the manager's result in
     * PlaylistManagerReceiver; refreshPlaylistView points the adapter at it.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onCreate; restoreScrollPosition and saveListState use it to restore and record the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    /**
     * Current phase of the paused-time blink; flipped on every tick of blinkHelper.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the current-time text and flips the phase, giving a blink while
     * playback is paused; stopBlinking stops the timer and forces the text visible so it cannot
     * stay hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread; the track-info callbacks post through it so
     * removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded at creation time.
     */
    private int displayRotation = -1;

    /**
     * True only for a fresh launch that does not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both the playlist and the service
     * consumes it, playing track 0 if nothing else is playing, and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the playlist comes from Radio83221_PlaylistManager rather than straight from
     * resource arrays; it decides whether onStop saves the playlist and whether onRestart reloads
     * or expands it. Saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action can be requested before the options menu exists. showRefreshAction then
     * sets startProgressWhenReady, and onCreateOptionsMenu starts the spinner once it finds the
     * refresh item; needRefreshAction decides whether that item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /* track info dialog data */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog refills it from the track fields each time
     * the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Dialog contents, filled by fillTrackInfo or the track-info callbacks and saved with the
     * instance state so a recreated activity can show the same dialog again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the description area. onSaveInstanceState reads it from the live view
     * while the dialog shows, and onPrepareDialog restores it by posting scrollTo; a freshly
     * filled dialog sets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Item whose details are being fetched while the progress dialog is up; onContextItemSelected
     * sets it before showDialog because onPrepareDialog reads it to start the lookup. It is saved
     * as a parcelable, and its presence after recreation makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    AudioItem gettingInfoItem;
    /**
     * Written by the stream-info error callback and read by isNewBadHtml on the main thread;
     * volatile makes that write visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Track index requested by the launching intent, or -1
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83221_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On connection, takes the service instance, makes the activity and service share one
     * playlist, and starts any auto-play the launch asked for. It runs after each bind, including
     * the one started from playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover the
            // case where it yields no instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            showsElapsedTime();
            updateNowPlayingUi();

            // Resumes the paused-time blink when the service is already paused on this playlist at
            // the moment the activity attaches.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours. When the service holds
                // the same playlist, the activity adopts the service's instance so its current
                // index and playback state show in the adapter; a different non-empty playlist is
                // left alone.
                if (p != null && p.size() != 0) {
                    // if it's the same playlist, update from service
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter2 audioListAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(p);
                        }
                    }
                } else {
                    // no existing playlist in service so copy ours to service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();

                // An explicit track from the launching intent wins over autoPlayPending, and both
                // flags are cleared whether or not anything plays. Playback starts only if the
                // service is stopped, or paused on another playlist. Example: paused at track 3 of
                // this list and launched with AutoPlayTrack 5 gives no play; the same launch with
                // the service stopped plays track 5.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Without an explicit track, a fresh launch plays the first track under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; bindRequested stays set until onStop, so onStart does not
        // bind again in the meantime.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared "audio_cache.dat" record file and
     * then asked to merge and delete this screen's own "Radio83221_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83221_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            pendingTask = null;
            isCachingEnabled();
        }
    };

    /**
     * Refreshes seek bar and elapsed time from the service and reposts itself every 1000 ms while
     * the service is playing, so it stops on its own after a pause or stop; updateNowPlayingUi
     * starts it again. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView.
                showsElapsedTime();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(formatPosition(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed answers for this screen: no podcast mode, elapsed time shown, now-playing text shown,
     * caching off, and repeat starting at OFF whenever a playlist is loaded.
     */
    private static boolean isPodcast() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formats a playback position with TimeFormatter for the time label.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share text for an item, always wrapped in the listening_to string, even when no
     * detail is known. With a title, the non-empty album, artist and year follow in parentheses,
     * comma-separated, and remote items then get a space and their uri; without a title the uri
     * alone is used. Example: title "Song", artist "Band", year "1999", no album gives "Song
     * (Band, 1999)".
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Second step of setting a ringtone, run once write-settings access is in place. The request
     * code and track index are stored first so the permission result can finish the job. Without
     * storage write permission it asks, after a rationale dialog or directly, and returns; the
     * answer arrives in onRequestPermissionsResult. With permission already granted it calls
     * setRingtone at once and clears the stored fields.
     */
    private void requestRingtoneFromStorage(int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored code is used here, not the parameter, because
                                        // the dialog answer arrives later; a negative answer or a
                                        // cancel clears the stored request.
                                        ActivityCompat.requestPermissions(Radio83221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Codes 1, 2 and 3 are SET_RINGTONE, SET_NOTIFICATION and SET_ALARM, each mapped to its
        // RingtoneManager type; any other code sets nothing but still clears the stored fields.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMilliseconds as the
     * maximum age. The reply is a local broadcast: PLAYLIST_LOADED installs the result, and
     * PLAYLIST_NOT_LOADED makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.action.LOAD", null, this, Radio83221_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83221_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        gettingInfoItem = null;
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
     * Reached from the stream task's listener. The task fields are cleared at once, while closing
     * the progress dialog, filling the fields and opening the info dialog are posted to the
     * main-thread handler in that order, so onPrepareDialog sees the new fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, which can be
     * different objects, then stores its name under PLAYLIST_MODE, where getPlaylistMode looks
     * first. commit writes synchronously. The toast appears only for a non-empty message; the
     * options-menu paths pass null to change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the activity's
     * playlist directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the track-info dialog fields. StreamMetadata.empty() is compared by reference, so only
     * that exact object counts as no stream metadata. With metadata, the title becomes the item
     * title, a blank line, then the stream's song title, provided the song title is non-empty.
     * Artist, album and year are always cleared so values from an earlier dialog are not shown.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Track" give "Station", a blank line,
            // then "Track"; an empty song title leaves just "Station".
            trackTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;

            StringBuilder sb = new StringBuilder();
            // A non-zero status selects the online string. The five lines are joined with the
            // platform line separator, with none after the bitrate line.
            sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(nl);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(nl);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(nl);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcastText = sb.toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers a dialog that is cancelled, for example with the back key, and so reaches
     * neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. The flag counts as playing only when the service plays
     * this playlist, so while another playlist plays, this screen still offers play. Buttons are
     * looked up on first need and skipped if absent.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * False when audioCacheService is null or the name is null or empty; otherwise checks that a
     * file exists at the path the cache service reports for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; null gives false. onPrepareDialog
     * queries a stream only when this is true and otherwise shows empty metadata.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a ringtone when the app may not yet change system settings. It stores
     * the request, explains why, and on OK opens the system write-settings screen for this
     * package; onActivityResult then continues with requestRingtoneFromStorage if access was
     * granted. Cancel or back clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different object that is the same playlist, the service's current index is
     * moved over; a service holding some other playlist returns early and keeps it. The playback
     * state is copied whenever the service has a playlist, and with no service playlist
     * newPlaylist is simply installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.ensureInitialized();
                // In both callers newPlaylist and playlist are the same object, so this skips the
                // index transfer when the service already holds an equal playlist.
                if (!playing.isEqualTo((Object) playlist)) {
                    if (!playing.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 2 while the service's current item is
                    // B, and B sits at 5 in the new list; index 2 fails the check, indexOf finds
                    // 5, and the uri lookup is used only if the item itself is not found.
                    int index = playing.getCurrentIndex();
                    // the service playlist index is valid only if the track at that index matches the service's track
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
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
                    // An index still -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages.
     */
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
     * A color of -1 means take it from the toolbar theme: the theme's primary color becomes
     * toolbarColor, and with no theme the stored color is kept. toolbarTint is derived from
     * toolbarColor through the theme's secondary color, while the play, pause and stop icons and
     * the title and time text all get toolbarColor itself.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTint = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for the ringtone type a phone radio; each failure shows a toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the type. which must
     * be one of the three RingtoneManager types, or getRingtoneTypeName throws in the error paths.
     */
    private void setRingtone(final int index, int which) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneRadio() && which == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", which);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first need; without the view nothing is shown.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the activity's cursor to index even if nothing can play. Playback needs an adapter
     * item at index and a service: the playlist is pushed to the service and a play intent with
     * TRACK_INDEX is started, and trackTitleView is cleared so the title is rewritten. If the
     * service is not bound, the same intent is used to bind and onServiceConnected does the UI
     * update; otherwise it happens here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is kept even when the view cannot be found, so the text still reaches the saved
     * state.
     */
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
     * Display name for a RingtoneManager type; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int msgResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                msgResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                msgResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(msgResId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * template with path, modes and owner is placed in the manager's current-playlist slot, and
     * the EXPAND intent names the arrays of files, titles, descriptions and types plus the file to
     * save to. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83221_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83221/radio_playlist_61";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio83221_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83221_track_files);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83221_track_titles);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83221_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83221_track_types);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83221_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then restores
     * the saved scroll position. With both playlist and service present it runs the same auto-play
     * rules as onServiceConnected: an explicit track first, else track 0 when autoPlayPending, in
     * both cases only if the service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83221));
        } else {
            PlaylistAdapter2 audioListAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean shouldPlayNewList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlayNewList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With nothing pending, autoPlayPending stays false and the rest is skipped.
                    return;
                }
                boolean shouldPlayNewList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlayNewList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored name first, then the activity's playlist, then the
     * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored string is
     * not a ShuffleMode name. Example: nothing stored, no playlist and no service yields
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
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
     * Scrolls to the row saved by saveListState, or to row 0 if nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listVisibleItemIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, using 0 when the layout manager reports -1 because no
     * row is fully visible, plus the playlist's playback state and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == -1) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Besides stopping the timer, the time text is forced visible so a blink cannot leave it
     * hidden; nothing happens before the time view has been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares the activity's playlist with the service's; false while either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android 6.0; below that this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns the seek bar to 0 and the time label to "0:00", finding the seek bar first if
     * needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for Environment.MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise remembers the request
     * so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Refreshes the bar only when the service plays this playlist. With a track, the title is set
     * only while trackTitleView is null, the time comes from the service position, and the
     * one-second updater starts if playing; without a track the time shows "0:00". The play and
     * pause buttons follow the service's playing state.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static current-playlist slot before the SAVE intent
     * goes out, as the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.action.SAVE", null, this, Radio83221_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83221_playlist.json");
        Radio83221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83221");
    }

    /**
     * The menu item id carries the row position and the group id the action, which is how
     * onContextItemSelected decodes them. Track info needs a real item, the ringtone entry also
     * needs a phone radio, and positions outside the playlist give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returning from the system write-settings screen: if access is now granted and a request is
     * stored, the storage-permission step runs with it; otherwise the request is dropped. The
     * result always goes on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // continue with the saved request; file permission is checked there
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtoneFromStorage(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents and do nothing
     * without a service. Previous and next go to the service only while it plays this playlist;
     * otherwise they move the activity's own cursor and redraw the rows. The shuffle and repeat
     * indicators change their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The activity's playlist is pushed to the service first so the play intent
                // applies to this list; the start index is its current index, which may be -1, or
                // 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83221");
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the indicator toggles
                // between the two.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // repeat has 3 states, off -> 1 -> all -> off
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A missing playlist or repeat mode counts as OFF, so the first tap then turns on
                // ONE_TRACK.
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
                }
                return;
            }
        }
    }

    /**
     * The menu item id holds the track index, with -1 passed straight to super, and the group id
     * selects the action. Handled groups return true even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // gettingInfoItem is set before showDialog because onPrepareDialog, which showDialog
            // calls, reads it to start the lookup.
            if (groupId == TRACK_INFO) {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        this.gettingInfoItem = infoItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            Intent menuIntent = null;
            switch (groupId) {
                // context menu IDs
                case SET_RINGTONE:
                    // Setting a sound takes two steps: write-settings access first, through the
                    // system screen if needed, then storage permission in
                    // requestRingtoneFromStorage.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneFromStorage(SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneFromStorage(SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneFromStorage(SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, trackIndex);
                        }
                    }
                    break;
                case SHARE:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String trackInfo = buildListeningText(shareItem);
                                // Falls back to the app name when the built text is empty.
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId));
                                }

                                menuIntent = new Intent(Intent.ACTION_SEND);
                                menuIntent.setType("text/plain");
                                menuIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (menuIntent != null) {
                            startActivity(menuIntent);
                        }
                    }
                    break;
                case ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Each download gets its own request codes from RequestCodes. A
                            // PendingIntent with the same request code and an equal intent would
                            // otherwise be reused with its old extras, because flags of 0 do not
                            // update them. The auto-play intent starts this track once the
                            // download completes, and it carries a load intent so the playlist can
                            // be loaded first.
                            int cacheNotificationId = RequestCodes.next();
                            Playlist notifyList = this.playlist;
                            String trackTitle = cacheItem.title;

                            Intent autoPlay = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                            autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (notifyList != null) {
                                autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", notifyList.id);
                            }
                            autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83221_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio83221_PlaylistManager.createLoadIntent(this, "Radio83221_playlist.json");
                            autoPlay.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingAutoPlay = PendingIntent.getService(this, cacheNotificationId, autoPlay, 0);
                            if (pendingAutoPlay != null) {
                                // With the cache service attached, the download is queued directly
                                // with the pending auto-play; otherwise the same request goes out
                                // as a DOWNLOAD intent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true, pendingAutoPlay);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingAutoPlay);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio83221");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_TO_CACHE:
                    // Queues a plain download without auto-play, by direct call when the cache
                    // service is attached and by intent otherwise; live streams and items that are
                    // not downloadable are skipped.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(downloadItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_CACHE_DOWNLOAD:
                    // Cancelling needs an attached cache service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case PLAY:
                case PLAY_CACHED_TRACK:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83221");
                    break;
                case PAUSE:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; other rows do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            menuIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }

                    if (menuIntent != null) {
                        startService(menuIntent);
                    }
                    break;
                case STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            menuIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }

                    if (menuIntent != null) {
                        startService(menuIntent);
                    }
                    break;
                case CLEAR_CACHED_TRACK:
                    // Clears the saved cache progress of the row. For the current track of the
                    // active playlist the service position is reset too, and the rows are redrawn
                    // even without a cache service; for other rows the cache service is required.
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CACHED_TRACK:
                    if (playlist != null) {
                        // Deletes the row's cached download, directly or through a DELETE intent
                        // when the cache service is not attached.
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Other groups go to super; handled ones fall through to return true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The control bar stub is inflated before the buttons are looked up, saved state is restored
     * before the auto-play decision, and the playlist is then either built now or requested from
     * the manager. The content ad, display rotation and control colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83221_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppLabels.getLabelId(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingInfoItem != null) {
                // A lookup still pending when the state was saved later forces a max age of 0 for
                // the playlist load.
                showingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreation after
            // rotation does not start playback again; opening from a notification also suppresses
            // the default auto-play.
            autoPlayTrack = savedInstanceState == null ? autoPlayIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // if manager has a playlist, use that instead of static array
        if (!Radio83221_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved file with a maximum age of 86400000
            // ms (24 hours), or 0 when a track-info dialog was showing or loading; the result
            // arrives as a broadcast. Otherwise the playlist is built right here from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83221_track_types, R.array.Radio83221_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || showingInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83221/radio_playlist_61";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Radio83221_track_files,
                        R.array.Radio83221_track_titles,
                        R.array.Radio83221_track_descriptions,
                        R.array.Radio83221_track_types);
                filled.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags and a
            // recreation keeps the restored ones; the playlist arrives later through
            // PlaylistManagerReceiver, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio83221_track_types, R.array.Radio83221_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Radio83221_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the color from the toolbar theme
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: the activity creates each id once and keeps it until removeDialog, and
     * calls onPrepareDialog before every show. The info dialog is therefore inflated once and
     * refilled each time, while the progress dialog is removed after each lookup so the next
     * showDialog rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both mark the dialog closed, so the saved state no
                            // longer asks for it and onPrepareDialog leaves the view alone.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and forgets it;
                        // with no task stored, the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * The share item is forced into the action bar when enabled. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed is started
     * now. The base class gets the inflater and menu through its own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text whenever it has a track, even from another
     * playlist, skipping the no-track string and adding the uri of a remote current item. Without
     * a service track the activity's current item is used, and an empty result falls back to the
     * app name. Items not marked handled are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        int id = item.getItemId();

        if (id == R.id.share) {
            isHandled = true;
            String trackInfo = "";
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    trackInfo = getString(R.string.listening_to, track);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackInfo = buildListeningText(playlist.getCurrentItem());
            }

            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AppLabels.getAppName(this, appNameResId));
            }
            Intent menuIntent = new Intent(Intent.ACTION_SEND);
            menuIntent.setType("text/plain");
            menuIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
            startActivity(menuIntent);
        } else if (id == R.id.refresh) {
            isHandled = true;
            // The list position is saved first so refreshPlaylistView can scroll back to it when
            // the expanded playlist arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio83221");
        } else if (id == R.id.goto_current_track) {
            isHandled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            isHandled = true;
            if (audioService != null) {
                Intent menuIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(menuIntent);
            }
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle entries do not set isHandled, so they are also passed to super; the
            // repeat entries count as handled only with a playlist.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
        }

        if (!isHandled) {
            return super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playlist cursor on every pause, so the next
        // restoreScrollPosition finds it.
        saveListState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream data, description)
     * shows its heading, divider and text only when its value is non-empty and is hidden
     * otherwise, so values from an earlier track do not linger. For the progress dialog it starts
     * the lookup that fits the item, which ends in the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // With showingTrackInfo false the view keeps whatever it showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string.
                    title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        // scroll to last position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits until the filled text has been laid out before scrolling;
                        // the return ends the method, as description is the last section.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Three routes, each ending on the main thread with the progress dialog removed and
            // the info dialog shown: live streams query the stream unless the url matches
            // lastBadHtml, assets are read through the AssetManager, and everything else goes to
            // RemoteInfoTask. Without an item the progress dialog is just removed, posted so it
            // happens after the current showDialog returns.
            final AudioItem item = gettingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // only query the stream again if it differs from the last bad attempt
                    if (isNewBadHtml(item.uri)) {
                        gettingInfoItem = item;
                        StreamInfoTask.DownloadListener2 listener =
                                new StreamInfoTask.DownloadListener2() {
                                    @Override
                                    public void onMetadata(StreamMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        lastBadHtml = html;
                                    }
                                };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // A repeated bad url gets StreamMetadata.empty(), so fillTrackInfo shows the
                    // item's own title and description without stream data.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                gettingInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        // A null result means the file could not be read.
                        if (metadata == null) {
                            onError();
                            return;
                        }
                        trackInfoTask = null;
                        gettingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    // The tag fields from TrackInfo replace the dialog fields, the
                                    // stream section is cleared and the description comes from the
                                    // playlist item.
                                    trackTitle = metadata.getTitle();
                                    trackAlbum = metadata.getAlbum();
                                    trackArtist = metadata.getArtist();
                                    trackYear = metadata.getYear();
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    // Used for null results; it shows the dialog with only the item's title and
                    // description.
                    public void onError() {
                        trackInfoTask = null;
                        gettingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // Asset names are relative to the playlist folder: folder "radio" and uri
                        // "a.mp3" open "radio/a.mp3"; a null or empty folder opens the uri as it
                        // is.
                        String assetDir = playlist != null ? playlist.folder : null;
                        if (assetDir != null && !"".equals(assetDir)) {
                            fileName = assetDir + "/" + fileName;
                        }
                        AssetFileDescriptor descriptor = this.getAssets().openFd(fileName);
                        task.execute(descriptor);
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        gettingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes equal the SET_ group ids. A grant continues with setRingtone for the
     * stored track index; a denial or an empty result array does nothing. Both stored fields are
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Runs only for expandable playlists. The ads are refreshed, then the manager's saved status
     * decides: EXPANDED triggers a new expansion, SAVED a load with a 24-hour maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83221_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retain for a configuration change is under way; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate restores is written here under matching keys. The info dialog's scroll
     * offset is read from the live view only while the dialog shows; otherwise no offset is saved
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingInfoItem != null) {
            // Stored only while a lookup is pending, so its presence on restore means one was
            // interrupted.
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent carrying the player type, guarded by bindRequested so
     * repeated starts do not bind twice, binds the cache service, and registers each of the three
     * local receivers only if it is not already registered. The final updateNowPlayingUi works
     * with whatever service reference is already held; onServiceConnected repeats it after
     * binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // setup receivers
        if (audioServiceReceiver == null) {
            // Playback broadcasts for AudioServiceReceiver; CATEGORY_DEFAULT is added to each of
            // the three filters.
            IntentFilter f = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services and resets their flags, and
     * unregisters the receivers. The cached title view and seek bar are dropped so they are looked
     * up again, and the refresh spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio83221_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A vibrant color of -1 leaves the control bar background as it is; toolbarColor goes on to
     * applyToolbarColor, where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarColor) {
        if (vibrantColor != -1) {
            swatchColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // deliberately does not call through to the superclass
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED install the new playlist with the default
     * repeat mode and the stored shuffle mode, hand it to the service through syncServicePlaylist
     * and redraw; LOADED also saves it and refreshes the playback bar. NOT_LOADED starts an
     * expansion, and EXPANDED or an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist is replaced, because it must compare the service
                // with the old list; a service without a playlist counts as playing this one.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio83221_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the flag holds, the new object is set on the service again after
                    // syncServicePlaylist, whatever that method decided.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    showsElapsedTime();
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio83221_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev278432.app416902.Radio83221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
            isCachingEnabled();
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist; all others are
     * dropped at the top. STATE_CHANGED updates title, buttons, blink and progress per state and
     * redraws the rows; POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED and ERROR set
     * the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateVal = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException if it is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateVal)) {
                    // Preparing shows the pause button early, ends any blink and resets the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPodcast();
                        showsElapsedTime();
                        updateNowPlayingUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink that stopBlinking ends on
                    // the next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatPosition(position));
                } else {
                    showsElapsedTime();
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatPosition(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String trackTitle = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a non-empty text arriving while the
                // service is stopped becomes an empty title unless the current status is null or
                // already reads no-track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // If the service is stopped and the status isn't 'no track', clear the status
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update for a track change
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    // An error message replaces the title; a missing message leaves it.
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the AudioCacheService record of each playlist item with the
     * files on disk and with playback. It returns whether any record changed, and onPostExecute
     * redraws the rows unless the task was cancelled. The activity field is read without a null
     * check, so it must be set before execute; the loops stop early on cancellation.
     */
    final class CacheSyncTask extends AsyncTask<Long, Integer, Boolean> {
        Radio83221 activity;

        @Override
        protected final Boolean doInBackground(Long... positions) {
            Playlist currentPlaylist = activity.playlist;
            boolean shouldUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, a placeholder from AudioItem.empty() stands
                    // in for the current item.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete record without its file is demoted; a DOWNLOADED
                                // record without the complete flag is promoted if the file exists
                                // or reset to NONE if not.
                                if (cacheItem.complete) {
                                    // A track counts as downloaded only with an existing cached
                                    // file. Otherwise the flag is cleared.
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        shouldUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    shouldUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested only when NetworkState allows
                                // downloads and the item is downloadable and not live; a PLAYING
                                // or STREAMING record on anything but the service's current item
                                // is reset to STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    shouldUpdate = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playState);
                                shouldUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and each record they
                    // change sets shouldUpdate.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                shouldUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return shouldUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean shouldRefreshList) {
            // A cancelled task or a pass that changed nothing leaves the list alone.
            if (!isCancelled() && shouldRefreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
