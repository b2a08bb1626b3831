/*
 * Drives a radio-style player screen that builds or loads a playlist of station tracks, shows it
 * in a RecyclerView, and forwards play, pause, stop and mode changes to a bound AudioService
 * through start intents. onStart binds the audio and cache services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them again. The playlist comes either
 * straight from resource arrays or from a playlist manager service that loads or expands it and
 * replies by broadcast. Each new playlist is then reconciled with the one the audio service
 * already holds. Context menu actions set ringtones after permission checks, share text, fetch
 * track info into a dialog and manage cache downloads.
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
 * Audio player activity.
 */
public class Radio83244 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /** Index of theme. */
    int themeIndex = -1;
    /** Toolbar swatch color. */
    private int swatchColor;
    /**
     * A pending ringtone request kept across the permission dialog, the system permission prompt
     * and the write-settings screen. Despite the field names, setRingtoneWithPermission stores the
     * menu type 1, 2 or 3 in permissionRequestCode and the track index in permissionRequestType.
     * The value -1 in either means no request is pending, and onActivityResult resumes only when
     * both differ from -1.
     */
    private int permissionRequestCode = -1, permissionRequestType = -1;
    /** Type of player to use, based on user preferences. */
    private PlayerType playerType = PlayerType.STREAM;
    /** Bound audio service, or null. */
    private AudioService audioService;
    /** Local receiver for broadcasts from audio service. */
    private AudioServiceReceiver audioReceiver;
    /** Local receiver for broadcasts from ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Local receiver for broadcasts from playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receiver whose onReceive has an empty body, so any intent delivered to it has no effect on
     * the activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Transient text for toasts. */
    private Toast toast = null;
    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /** Toolbar color recognizable against background of controls. */
    private int toolbarColor = -0x20000001, toolbarAccent = -0x20000001;
    /** Whether bound to the audio service. */
    private boolean serviceBound = false;
    /** Whether bind is in progress. */
    private boolean bindPending = false;
    /** Current playlist. */
    private Playlist playlist;
    /** If ringtone menu option should be shown and supported. */
    private boolean ringtoneEnabled = false;
    /** If notification sound menu option should be shown and supported. */
    private boolean notificationEnabled = false;
    /** If alarm sound menu option should be shown and supported. */
    private boolean alarmEnabled = false;
    /** If share context option should be available. */
    private boolean shareEnabled = true;
    /** If share action option should be shown. */
    private boolean shareActionEnabled = true;
    /** Whether playback progress indicator is visible or invisible. */
    private boolean titleBlinkOn = false;
    /** For delays of periodic updates. */
    private final Handler handler = new Handler();
    /** The orientation of the display, could be .Rotation_0, .Rotation_90, .Rotation_180 or .Rotation_270. */
    private int lastRotation = -1;
    /** Audio cache service, when bound. */
    private AudioCacheService cacheService;
    /** Connection to audio service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once a bindService call from onStart or playTrack completes. It caches the service,
        // refreshes the now-playing views, and then reconciles the activity's playlist with the
        // service's before handling any auto-play that was requested at launch.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service in serviceRef, and the value taken from it is checked
            // for null before every use below, so a missing service only skips the refresh and the
            // reconciliation.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            // Lets onStop know it must unbind, and keeps onStart from binding a second time.
            serviceBound = true;
            // updateNowPlaying does nothing unless the service holds this activity's playlist, so
            // it is safe to call before the reconciliation below.
            updateNowPlaying();
            // A service paused on this playlist restarts the blinking of the time display, the
            // same pause cue AudioServiceReceiver gives on a Paused broadcast.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            // Reconciliation needs both sides. If the playlist has not arrived yet,
            // PlaylistManagerReceiver and refreshPlaylistView handle the hand-over and auto-play
            // when it does.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist wins over the activity's one; only an absent or
                // empty one is replaced by the activity's playlist in the else branch.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service holds a different non-empty playlist, nothing is handed
                    // over here; only the auto-play steps below may still start a track, and
                    // playTrack then passes the playlist over.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The activity adopts the service's own object rather than keeping its
                        // copy, so index and state changes made by either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is repointed so rows render from the adopted instance. The
                        // adapter is null until refreshPlaylistView has created one.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no usable playlist, so it takes the activity's one with the
                    // same player type and auto-play setting used by every hand-over in this
                    // activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launch intent takes precedence over the
                // generic first-track auto-play. As in refreshPlaylistView, either starts only when
                // the service is stopped, or paused on another playlist. The early return, together
                // with clearing pendingAutoPlay, keeps track 0 from also being started.
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // For example, a service paused on another station's playlist gives true, while
                // one paused on this very playlist gives false, so a track the user paused here is
                // not replaced by an automatic start.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!sameAsPlaying));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // Otherwise the generic auto-play set in onCreate, which applies only to a fresh
                // start not opened from a notification, starts track 0.
                if (pendingAutoPlay) {
                    if (mayAutoPlay)
                        playTrack(0);
                    // Cleared even when playback was not allowed, so neither a later reconnect nor
                    // refreshPlaylistView tries track 0 again.
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, and onStop then skips
            // unbindService because serviceBound is false.
            serviceBound = false;
        }
    };
    /** Connection to audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the cache service, selects the shared cache file, and then passes this activity's
        // own cache file name to mergeAndDelete. The switch comes first, so the merge call runs
        // after the shared file is selected.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83244_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The loader is dropped along with the bound flag when the cache service goes away.
            cacheBound = false;
            loader = null;
        }
    };
    /** BlinkTimer to make playback progress indicator blink. */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies titleBlinkOn to the time view and then flips it, so consecutive ticks
        // alternate visible and invisible. Nothing happens until setCurrentTimeText has looked the
        // view up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /** Whether bound to cache service. */
    private boolean cacheBound;
    /** Asynchronous process for synchronizing with cached files. */
    private CacheSyncTask cacheTask;
    /** ID of track to automatically play, or -1. */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist is loaded from or expanded into a saved file by the playlist manager,
     * false when onCreate builds it directly from the resource arrays. It is saved in the instance
     * state and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /** Playlist loader. */
    private CacheListener loader;
    /** Whether activity will be retained. */
    private boolean activityRetained;
    /**
     * Recycler view for list of audio tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for list of audio tracks.
     */
    protected LinearLayoutManager layoutManager;
    /** SeekBar for scrubbing through audio. */
    private SeekBar seekBar;
    /** TextView showing current song time. */
    private TextView currentTimeView;
    /** View showing title of current track. */
    private TextView trackTitleView;
    /** Button for play. */
    private ImageButton playButton;
    /** Button for pause. */
    private ImageButton pauseButton;
    /** Button for stop. */
    private ImageButton stopButton;
    /** Menu item for refresh action. */
    private MenuItem refreshItem;
    /** Whether to start refresh spinner when the action becomes available. */
    private boolean startProgressWhenReady;
    /** Whether action item to refresh playlist is needed. */
    private boolean needRefreshAction;
    /** Whether track info dialog is or should be shown. */
    boolean showingTrackInfo;
    /** Scroll position of track info. */
    int trackInfoScrollY;
    /** Title field of track info. */
    String trackInfoTitle;
    /** Artist field of track info. */
    String trackInfoArtist;
    /** Album field of track info. */
    String trackInfoAlbum;
    /** Year field of track info. */
    String trackInfoYear;
    /** Item being downloaded to get track info, or null. */
    AudioItem trackInfoItem;
    /** Asynchronous process for getting track info. */
    TrackInfoTask infoTask;
    /** Track info from SHOUTcast stream. */
    String trackInfoShoutcast;
    /** Description field of audio item. */
    String trackInfoDescription;
    /** Root view of track info dialog. */
    private View trackInfoView;
    /** Current track title. */
    private String statusText;
    /** URL with most recent bad HTML response. */
    volatile String lastBadHtml;
    /**
     * Polls the service position once a second while it plays and reposts itself; when playback is
     * no longer running the chain ends, and updateNowPlaying starts a new chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service there is nothing to poll, so the chain ends without touching the
            // views.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none, and the time text shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionStr = TimeFormatter.format(position);
                        setCurrentTimeText(positionStr);
                    } else {
                        // The seek bar still receives the raw -1 while the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next poll is posted on the view being updated, one second later, and
                    // only while the service reports it is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                    return;
                } else {
                    // Without a seek bar only the time text is updated. seekBar is looked up only
                    // on a Stopped broadcast and cleared in onStop.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String positionStr = TimeFormatter.format(position);
                        setCurrentTimeText(positionStr);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    return;
                }
            }
        }

    };
    /**
     * Whether first track should be played automatically once playlist is ready.
     */
    private boolean pendingAutoPlay;
    /**
     * Builds share text for one item: the title with artist, album and year in parentheses, the
     * URI appended for remote items, or the bare URI when there is no title. Example: title
     * "Morning", artist "Band", no album and year "1999" give "Morning (Band, 1999)". The result
     * is always wrapped in the listening_to string, even for a null item.
     */
    private String buildNowPlayingText(AudioItem current) {
        String nowPlayingText = "";
        if (current != null) {
            String title = current.title;
            // With no title the URI is used as it is, and no artist, album or year is added even
            // if they exist.
            if ((title == null) || (title.length() <= 0)) {
                String fromUri = current.uri;
                if ((fromUri != null) && (fromUri.length() > 0))
                    nowPlayingText = current.uri;
            } else {
                String artist = current.artist, album = current.album, year = current.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0)), hasAlbum = ((album != null) && (album.length() > 0)), hasYear = ((year != null) && (year.length() > 0));
                // Parentheses appear only if at least one detail exists, and the details are
                // joined with ", " in artist, album, year order, skipping empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    String singers = title + " (";
                    if (hasArtist) {
                        singers += artist;
                        if (hasAlbum)
                            singers += ", " + album;
                        if (hasYear)
                            singers += ", " + year;
                    } else if (hasAlbum) {
                        singers += album;
                        if (hasYear)
                            singers += ", " + year;
                    } else if (hasYear)
                        singers += year;
                    title = singers + ")";
                }
                nowPlayingText = title;
                // Remote items also get their URI after a space, so a shared message carries the
                // stream address.
                if (current.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += current.uri;
                }
            }
        }
        // The wrapping happens for empty text too, so callers that check for length 0 test the
        // formatted string, not the bare title.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Updates toolbar colors for the specified color in this activity.
     *
     * @param swatch swatch color, or -1 if none
     * @param accent accent color to apply, or -1 for theme default
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // A swatch of -1 means none was found, so the controls keep their background; the accent
        // is applied in either case.
        if (swatch != -1) {
            swatchColor = swatch;
            // The lookup can fail, and then only the theme color is applied.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColor(accent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83244_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Sets ringtone with given ID, after first requesting permission if necessary.
     * @param ringtoneType Menu type constant: 1 ringtone, 2 notification sound, 3 alarm sound.
     * @param trackIndex Track index of current item. */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The request is stored first so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can resume it. When the storage permission is already granted the
        // ringtone is set at once and the pending state is cleared.
        permissionRequestCode = ringtoneType;
        permissionRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final int requestCode = permissionRequestCode;
            final int requestType = permissionRequestType;
            // Menu types map to RingtoneManager types: 1 ringtone, 2 notification sound, 3 alarm.
            // Any other value sets nothing, but the pending state is still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        } else {
            // True after an earlier denial. A dialog then explains why, and only its OK button
            // issues the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has denied permission, show explanation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                 new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                         // Cancel, any other button and backing out all drop the pending request.
                         // OK keeps it, so onRequestPermissionsResult can read the stored track
                         // index.
                         switch (which) {
                             default:
                                 permissionRequestCode = -1;
                                 permissionRequestType = -1;
                                 break;
                             case DialogInterface.BUTTON_NEGATIVE:
                                 permissionRequestCode = -1;
                                 permissionRequestType = -1;
                                 break;
                             case DialogInterface.BUTTON_POSITIVE:
                                 // The request code is the stored menu type, which
                                 // onRequestPermissionsResult switches on as cases 1 to 3.
                                 ActivityCompat.requestPermissions(Radio83244.this, new String[]{Manifest.permission .WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                 break;
                         }
                     }
                 },
                 new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                         permissionRequestCode = -1;
                         permissionRequestType = -1;
                     }
                 });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }


    /** Starts a service to load Radio83244 playlist from given file. */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist, with maxAge passed in
        // milliseconds. The reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which starts an expansion instead.
        Intent loadIntent = new Intent("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.action.LOAD", null, Radio83244.this, Radio83244_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83244_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // The track-info steps Radio83244TrackInfoListener and Radio83244ShowInfoRunnable call by name.
    void stopTrackInfoTask() {
        // Forgets the running fetch and its item without cancelling the task, so
        // onSaveInstanceState no longer saves an item for onCreate to resume.
        infoTask = null;
        trackInfoItem = null;
    }

    void updateTrackInfoDialog() {
        // Resets only the saved scroll offset, so the next onPrepareDialog scrolls the description
        // back to the top.
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoActions() {
        // The station's own track-info code has no step here.
    }

    /**
     * Shows track info dialog when info has been fetched.
     *
     * @param item Item to show info on.
     * @param streamMetadata Metadata from stream, or null.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        // The fetch fields are cleared on the calling thread straight away. The dialog work is
        // posted to the handler, created with the activity, because dialogs must be shown from the
        // main thread.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before showing the info dialog (id 2),
                    // both built in onCreateDialog.
                    removeDialog(3);
                    trackInfoShoutcast = "";
                    // No metadata, or the shared empty instance compared by reference, leaves only
                    // the item title and no stream block.
                    if ((streamMetadata == null) || (streamMetadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes under the item title after a
                        // blank line.
                        if (streamMetadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + streamMetadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Any non-zero status counts as online. The stream block then lists
                        // status, listeners, peak, maximum and bitrate, one per line.
                        String status = getString((streamMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + sep + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + sep + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + sep + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // Stream items have no tag fields here, so they are emptied, and
                    // onPrepareDialog hides the artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
    }

    /**
     * Both buttons share one listener that switches on which button was pressed, and the cancel
     * listener covers backing out of the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this). setMessage(message)
         .setPositiveButton(android.R.string.ok, buttonListener)
         .setNegativeButton(android.R.string.cancel, buttonListener)
         .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /** Shows or hides play button.
     * @param visible Whether to show or hide play button. If visible and not in the current playlist, it will always be hidden.
     */
    private void setPlayingVisibility(boolean visible) {
        // Pause replaces play only when the caller asks for the playing look and the service holds
        // this playlist; otherwise play is shown and pause hidden. Both buttons are looked up on
        // first use and cached.
        boolean activelyPlayingCurrentPlaylist = false;
        if (visible) {
            activelyPlayingCurrentPlaylist = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(activelyPlayingCurrentPlaylist ? View.GONE :  View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(activelyPlayingCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /** Checks whether given URL differs from the last one with a bad HTML response.
     * @param html URL to check. */
    private boolean isNewBadHtml(String html) {
        // True for any non-null URL other than lastBadHtml, and a null URL is never new. While
        // lastBadHtml is null, every non-null URL counts as new.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Stores the pending request, then on OK opens the system write-settings screen for this
        // package. onActivityResult with code 50 checks the outcome and resumes or drops the
        // request.
        permissionRequestCode = ringtoneType;
        permissionRequestType = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                            // Request code 50 is the value onActivityResult looks for.
                            startActivityForResult(intent, 50);
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
            });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queuing another. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            int len = message.length();
            if (len > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /** Applies theme color and toolbar theme to UI.
     * @param color Color to apply, or -1 for theme default.
     */
    private void applyThemeColor(int color) {
        // A color of -1 resolves to the toolbar theme's primary color, and if no toolbar theme
        // attribute exists toolbarColor keeps its earlier value. The accent starts as the toolbar
        // color and becomes the theme's secondary color when the theme exists.
        if (color == -1) {
            final int toolbarThemeResId = ThemeUtils.getThemeResId(Radio83244.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio83244.this, toolbarThemeResId));
                toolbarColor = color;
            }
        } else
            toolbarColor = color;
        toolbarAccent = toolbarColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(Radio83244.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio83244.this, toolbarThemeResId), toolbarColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color,
        // and the title and time text use the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /** Starts service to set given track as ringtone, notification or alarm sound.
     * @param trackIndex Track index of item.
     * @param ringtoneType RingtoneManager type constant.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and, for ringtones only, a phone radio. Each failure shows a toast and
        // stops; on success SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem;
                // An out-of-range index is treated like a missing item and ends in the same error
                // toast.
                if (playlist.isValidIndex(trackIndex))
                    playlistItem = playlist.getItem(trackIndex);
                else
                    playlistItem = null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /** Sets shuffle mode of playlists and stores it.
     * @param mode New shuffle mode.
     * @param message Message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes onto both the activity's playlist and the service's, which may be the same
        // object, then is stored so getPlaybackMode returns it for playlists built later.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /** Sets repeat mode of playlist and stores it.
     * @param mode New repeat mode.
     * @param message Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the service is told through setRepeatMode rather than by editing its
        // playlist object. Playlists built in this activity start at OFF regardless of the stored
        // REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /** Hands new playlist to audio service, keeping its current track if it plays the same playlist. */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while carrying over its current track. It compares
        // against the playlist field, which callers have already set to newPlaylist. If the
        // service holds an unrelated playlist the method returns with no hand-over; if it holds
        // none, the new playlist is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist currentAudioServicePlaylist = audioService.getPlaylist();
            if (currentAudioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentAudioServicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist keeps it, and nothing is handed
                    // over.
                    if (!currentAudioServicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Example: the service's copy is at index 4 and its item is the service's
                    // current item, so the new playlist is set to index 4. If index 4 holds
                    // another item, the current item is searched in newPlaylist, first by identity
                    // and then by URI, and a result of -1 leaves the index unchanged.
                    int pos = currentAudioServicePlaylist.getCurrentIndex();
                    if ((pos == -1) || !AudioItem.areSame(currentAudioServicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentAudioServiceItem = audioService.getCurrentItem();
                        if (currentAudioServiceItem != null) {
                            pos = newPlaylist.indexOf(currentAudioServiceItem);
                            if (pos == -1) {
                                String uri = currentAudioServiceItem.uri;
                                pos = newPlaylist.indexOfUri(uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos))
                        newPlaylist.setCurrentIndex(pos);
                }
                // The new playlist takes the service's playback state along with the index before
                // the service receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both the success and the error broadcast are matched, but neither triggers any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no need to do anything
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * Background pass that reconciles every playlist item's cache entry with the files on disk and
     * with the service's playback state. It returns whether anything changed so onPostExecute can
     * redraw. owner must be set before execute, since doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83244 owner;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Queued downloads are requested only while NetworkState allows downloads.
                boolean hasWifi = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another playlist, the placeholder empty item stands
                    // in for the current item, so no row matches as current.
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                        // Checked on each item, so cancel(true) from onStop ends the pass early.
                        if (isCancelled())
                            break;
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        boolean same = playlistItem.isSameAs(currentItem);
                        // Only items with a cache entry get the file checks, but the playback
                        // status below is applied to the current item even without one.
                        if (owner.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // A completed entry stays complete only while its cached file name is
                            // non-empty and exists on disk. Otherwise it is marked incomplete.
                            if (cacheItem.complete) {
                                if ((owner.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(owner.cacheService.getCachedPath(cacheItem.fileName))).exists())) {
                                    owner.cacheService.setComplete(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry is promoted to complete when its file exists.
                                // Otherwise it falls back to NONE. Either way it counts as a
                                // change.
                                if ((owner.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(owner.cacheService.getCachedPath(cacheItem.fileName))).exists()))
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                else
                                    owner.cacheService.setComplete(uri, true);
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are requested only when downloads are allowed and the
                            // item is downloadable and not a live stream. A PLAYING or STREAMING
                            // mark on any item other than the service's current one is reset to
                            // STOPPED.
                            if (hasWifi && (state == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable() && (!playlistItem.type.isLiveStream()))
                                    owner.cacheService.requestDownload(playlistItem.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if ((!isCurrent) || (!same)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current item's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it as it is
                        // here.
                        if (isCurrent && same) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service the same file checks run, but no downloads are
                    // requested and no playback status is set.
                    for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        if (owner.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                if ((owner.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(owner.cacheService.getCachedPath(cacheItem.fileName))).exists())) {
                                    owner.cacheService.setComplete(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if ((owner.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!(new File(owner.cacheService.getCachedPath(cacheItem.fileName))).exists()))
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                else
                                    owner.cacheService.setComplete(uri, true);
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioService = owner.cacheService;

            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast matches, and a cancelled task skips
            // the redraw.
            boolean updated = (Boolean) result;
            if (!isCancelled()) {
                // One change anywhere redraws the whole list.
                if (updated && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** Updates playlist, if appropriate, with results of expanded or loaded playlist. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies: a loaded or expanded playlist replaces the
         * activity's one, a missing file starts an expansion, and an expansion error stops the
         * spinner. Saved broadcasts are matched with no action.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either holds no playlist or holds one matching the old playlist, which makes the
                // service follow the new one below.
                boolean currentlyCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The manager passes the result through its static current playlist, not inside
                // the intent.
                Playlist newPlaylist = Radio83244_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat starts at OFF, and shuffle comes from the stored preference, then the
                    // old playlist, then the service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncing first carries the service's current index into the
                    // new playlist before the list is redrawn, and the redraw may start auto-play.
                    // Only then is the reconciled playlist saved back to the JSON file.
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (currentlyCurrent) {
                        // A service that followed the old playlist is pointed at the new one here,
                        // whatever syncAudioServicePlaylist decided.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the title and time and restarts the pause blink, as
                    // onServiceConnected does.
                    updateNowPlaying();
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no file, so expand
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded playlist, but nothing is saved here because
                // expandPlaylist asked the manager to save after expanding. The spinner stops even
                // if no playlist came back.
                boolean currentlyCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio83244_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (currentlyCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. Only ERROR_EXPANDING is acted on, stopping
                // the spinner started by expandPlaylist.
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    };

    /** Gets name of type of ringtone.
     * @param ringtoneType RingtoneManager type constant.
     * @return String with name.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only the three RingtoneManager types that setRingtone is called with; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event", the lowercase "radio" plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Starts a service to expand playlist from resources. */
    private void expandPlaylist() {
        // Seeds the manager with a playlist built without tracks, carrying path, modes and owner
        // class. It then asks the manager to expand the four track resource arrays into it and
        // save the result to the JSON file. PLAYLIST_EXPANDED or an ERROR broadcast comes back to
        // PlaylistManagerReceiver.
        Intent expandIntent = new Intent("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83244_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio83244/radio_playlist_38";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds the seeded playlist when it handles the
        // intent.
        Radio83244_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83244_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83244_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83244_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83244_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83244_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it, and
        // startRefreshSpinner defers it if the menu is not built yet.
        startRefreshSpinner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores track info and refresh state from a saved
        // bundle, decides on auto-play, and then either asks the playlist manager for the playlist
        // or builds it at once from resource arrays.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83244_activity_title);
        // The controls stub is inflated with the radio layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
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
        // The list has a fixed size, so RecyclerView can skip relayout of the view itself when
        // item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeIndex picks the app name used as fallback share text.
        if (themeIndex == -1)
            themeIndex = AppLabels.getLabelId(this);
        boolean trackInfoPending;
        // A saved item whose fetch was still running forces trackInfoPending, so the playlist load
        // below uses a max age of 0, as it does when the info dialog was showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title on screen, and setTrackTitle stores it again in statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch intent's AutoPlayTrack is read only on a fresh start, so a rotation does
            // not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 applies only to a fresh start not opened from a notification.
        // onServiceConnected or refreshPlaylistView consumes it, whichever first sees both the
        // playlist and the service.
        pendingAutoPlay = (savedInstanceState == null) && !fromNotification;
        // A manager that is already loading or expanding is not asked again, and its result still
        // arrives through PlaylistManagerReceiver.
        if (!Radio83244_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83244_track_types, R.array.Radio83244_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day, 86400000 ms, normally, and 0 while track info is shown
                // or being fetched.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once, with repeat OFF and the stored shuffle mode.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio83244/radio_playlist_38";
                Playlist.PlaylistExpander filledExpander = playlistExpander.addTracks(this, R.array.Radio83244_track_files, R.array.Radio83244_track_titles, R.array.Radio83244_track_descriptions, R.array.Radio83244_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getPlaybackMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83244_track_types, R.array.Radio83244_track_files);
            if (Radio83244_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // The value -1 selects the toolbar theme's default color until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog
        // to fill. Id 3 is the indeterminate progress dialog shown while info is fetched. Managed
        // dialogs are created once and reused until removeDialog discards them.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or by backing out clears showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as showing.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and drops its
                        // item, so a later save does not resume it. The dialog is removed so a new
                        // one is built next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when enabled. Refresh stays only when needRefreshAction
        // is set, and its item is kept for the spinner helpers.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                setShareIcon(shareItem);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshItem is known.
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83244");
    }

    /** Populates track list context menu options.
     *
     * @param menu Menu to insert items.
     * @param position Position in list view.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id, which
        // onContextItemSelected switches on. Track info is added only for an existing item, and
        // the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * Callback for the result from functions started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If writing is now allowed, the stored
        // request resumes through setRingtoneWithPermission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1))
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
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
        if (v != null) {
            int id = v.getId();
            // Routes control buttons. Play hands the playlist to the service, pause and stop send
            // service actions, and prev and next either send service actions or move the local
            // cursor. The indicators cycle shuffle and repeat.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 without a playlist, with
                    // the same player type 3 the binding used.
                    startIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83244");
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
                // isPlaylistPlaying also ensures audioService is non-null. Otherwise prev and next
                // only move this playlist's cursor and redraw the rows, without touching the
                // service.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles on the stored preference read by getPlaybackMode, not on the
                // playlist's own field.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Group id selects the action and item id is the row position from
        // onCreateItemContextMenu; an item id of -1 goes to the superclass. Positions outside the
        // playlist give a null item, which each case checks.
        final int groupId = item.getGroupId();
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (groupId) {
                case 1:  // ringtone
                    // Each sound type needs the write-settings permission first. Without it the
                    // request goes through the settings screen, and with it on to the storage
                    // permission check.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:  // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:  // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:  // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareMessage;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                String nowPlayingText = buildNowPlayingText(playlistItem);
                                // Falls back to the app name when the built text is empty.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(Radio83244.this, themeIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                shareMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, shareMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, shareMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:  // track info
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            // Showing dialog 3 starts the fetch in onPrepareDialog, which reads
                            // trackInfoItem.
                            trackInfoItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:  // play in new task
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        // Only downloadable, non-stream items qualify. A PendingIntent that plays
                        // this track index, with the playlist id, manager prefix, title and a
                        // pending load of the saved playlist, goes to the cache download with
                        // autoplay set.
                        if ((playlistItem != null) && playlistItem.isDownloadable() && (!playlistItem.type.isLiveStream())) {
                            // Separate fresh request codes keep the two PendingIntents from
                            // replacing each other or earlier ones, since the system matches
                            // PendingIntents by request code as well as by intent.
                            int requestCode = RequestCodes.next();
                            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            Playlist myCurrentPlaylist = playlist;
                            if (myCurrentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", myCurrentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83244_PlaylistManager.getActionPrefix());
                            String title = playlistItem.title;
                            if ((title != null) && (!title.isEmpty()))
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            Intent loadIntent = Radio83244_PlaylistManager.createLoadIntent(this, "Radio83244_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (intent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.uri, false, true, intent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio83244");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:  // download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if ((playlistItem != null) && playlistItem.isDownloadable() && (!playlistItem.type.isLiveStream())) {
                            String uri = playlistItem.uri;
                            // Without a bound cache service the download is requested by intent,
                            // with autoplay off.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            } else
                                cacheService.requestDownload(uri);
                        }
                    }
                    break;
                case 13:  // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            cacheService.cancelDownload(uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83244");
                    break;
                case 16:  // pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track; other rows are ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:  // stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:  // reset
                {
                    // For the current track the service position is reset and the cached progress
                    // set to 0. For any other row only the cached progress is cleared, which needs
                    // the cache service. The list is redrawn only if something changed, and
                    // nothing runs without a service and a playlist.
                    boolean doRefresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            doRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19:  // delete download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // Without a bound cache service the delete is sent as a DELETE intent.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", uri);
                                startService(intent);
                            } else
                                cacheService.deleteFile(uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group returns true, even when its conditions stopped the action.
            return true;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the item and service references as the activity ends.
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
        final int id = item.getItemId();
        boolean handled = false;
        // Goto-current-track always shows the no-current-track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String nowPlayingText = "";
            // Share prefers the service's now-playing text unless it is the no_track placeholder,
            // adding the URI for remote items. With no service track it uses the playlist's
            // current item, and as a last resort the app name.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, AppLabels.getAppName(Radio83244.this, themeIndex));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position and player state are saved before the playlist is expanded again
            // from resources.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio83244");
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle entries leave handled false, so the item also passes to the superclass.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == R.id.repeat_mode_all) {
            // Repeat entries need a playlist; without one they fall through to the superclass.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        }

        boolean result = false;
        // True when handled here or by the superclass.
        if ((handled) || (super.onOptionsItemSelected(item)))
            result = true;
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current track each time the activity leaves
        // the foreground.
        savePlaylistState();
        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. For id 2 it fills each info field and hides the heading, rule
        // and text of any empty one. For id 3 it starts the fetch for trackInfoItem.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistView = (View) trackInfoView.findViewById(R.id.artist_heading), artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumView = (View) trackInfoView.findViewById(R.id.album_heading), albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearView = (View) trackInfoView.findViewById(R.id.year_heading), yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastView = (View) trackInfoView.findViewById(R.id.shoutcast_heading), shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading), descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text,
                        // restoring trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Loading track info dialog
            // Live streams fetch stream metadata unless their URL matches lastBadHtml, in which
            // case info shows at once with empty metadata. Other items read tags from the asset or
            // the remote file.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        // infoTask is kept so cancelling the progress dialog and onDestroy can
                        // cancel the fetch.
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A failed read delivers null; its tags count as empty.
                            final String title = info != null ? info.title : "";
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            // Task fields are cleared at once, and the dialog swap is posted to
                            // the main handler.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty tag title falls back to the item's own title.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };
                    // Asset paths get the playlist folder as a prefix when one is set; for
                    // example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no item there is nothing to fetch, so the progress dialog is
                        // removed on the main thread.
                        removeDialog(3);
                    }
                });
        }
    }

    /** Prepares the options menu just before it's shown.
     * @param menu Menu object to modify.
     * @return true to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the menu types. On a grant, the stored track index goes to setRingtone
        // with the matching type. The pending state is cleared afterwards whatever the outcome,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for manager-backed playlists: an EXPANDED status runs expansion again, and SAVED
        // reloads the file with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83244_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600000);  // 86400000
            }
        }

    }

    /**
     * Called after onStart when the activity is being re-initialized from a previously saved state.
     * @param savedInstanceState the data most recently supplied in onSaveInstanceState.
     */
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
        // Records that the activity is handing over a retained instance; onPause resets the flag.
        activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back. The item is saved only while a fetch runs, and the
        // scroll offset only while the dialog shows, read live from its scroll view.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while one is in progress. The intent carries player type
        // 3, the value every hand-over in this activity uses.
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service binding is separate and is tracked by cacheBound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager once per start, and onStop
        // unregisters them and clears the fields.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService keeps its reference across onStop, so the views can refresh before the new
        // connection arrives.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Saves a manager-backed playlist unless the manager is already saving or expanding. It
        // then cancels the cache sync, unbinds both services, unregisters the receivers and drops
        // cached views so they are looked up again.
        super.onStop();
        {
            if (playlistExpandable && (!Radio83244_PlaylistManager.isSavingOrExpanding(this)))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // bindPending is reset here, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlaylistPlaying() {
        // True when a service exists and holds a playlist matching this one, whether or not it is
        // actually playing; a null playlist gives false.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before Android M no runtime check exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        // Defaults to true when no telephony manager is available.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /** Checks if external storage is mounted. */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it sets the flag that
     * onCreateOptionsMenu checks to start it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared too, so a rebuilt menu does not restart the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is set only while trackTitleView
     * is not cached, which happens on the first update after onStop or playTrack clears it.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String positionStr = "0:00";
                    if (position != -1) {
                        positionStr = TimeFormatter.format(position);
                    }
                    setCurrentTimeText(positionStr);
                    if (audioService.isPlaying()) {
                        // Polling starts only once setCurrentTimeText has found the time view.
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                setPlayingVisibility(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up on first use and cached.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app416902.Radio83244.PlaylistManager.action.SAVE", null, Radio83244.this, Radio83244_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83244_playlist.json");
        Radio83244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, or 0 if none, plus the playlist's playback state name
     * and current index, in this activity's private preferences. restoreScrollPosition reads back
     * only listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top of the list when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity preferences used for
        // scroll state.
        return this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored preference, then the playlist's own mode, then the service's,
     * else SEQUENTIAL. For example, with nothing stored and no playlist yet, a bound service in
     * SHUFFLE yields SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String saved = preferences.getString("PLAYLIST_MODE", null);
            if (saved != null)
                mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter on first use or repoints it, then restores the scroll position. With
     * both a playlist and a service it runs auto-play: an explicit AutoPlayTrack wins over
     * pendingAutoPlay, either needs the service stopped or paused on another playlist, and both
     * are cleared whether or not playback started.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter2 adapter = new PlaylistAdapter2(Radio83244.this, Radio83244.this, this, playlist, R.layout.audio_list_row_radio83244);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!sameAsPlaying))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!sameAsPlaying))) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to auto-play there is no flag to clear.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then starts the service on that index if the adapter has the row
     * and a service exists. trackTitleView is cleared so the next updateNowPlaying refreshes the
     * title.
     */
    private void playTrack(int catalogIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(catalogIndex);
        final int itemId = catalogIndex;
        final AudioItem audioItem;
        // The item comes from the adapter, so nothing plays before refreshPlaylistView has created
        // one.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(catalogIndex);
        else
            audioItem = null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", itemId);
            startService(startIntent);

            trackTitleView = null;
            // If the binding was lost, the same start intent binds again, and onServiceConnected
            // refreshes the views.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the shown title for onSaveInstanceState and for the no_track checks in
        // the receiver.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setShareIcon(MenuItem shareItem) {
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }


    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name and is parsed back here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track resets the title, stops the blink, and zeros the seek bar and
                    // time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayingVisibility(true);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        setPlayingVisibility(true);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause shows the play button and starts the time display blinking.
                    case Paused:
                        setPlayingVisibility(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayingVisibility(false);
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the broadcast position, and the seek bar follows it only
                // once it has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionStr = TimeFormatter.format(position);
                    setCurrentTimeText(positionStr);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    String positionStr = TimeFormatter.format(position);
                    setCurrentTimeText(positionStr);
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {  // text to be shown as indicating current track
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text becomes an empty title while the
                // service is stopped, unless the title currently shows no_track.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (error != null) {
                     setTrackTitle(error);
                 }
            }
        }
    }

}
