package com.mivorio.dev278432.app416902;

import android.Manifest;
import android.app.Activity;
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
 * Implementing the adapter's two listener interfaces lets PlaylistAdapter2 call back into
 * onItemClick for taps and onCreateItemContextMenu for long presses; refreshPlaylistView passes
 * this for both roles when it creates the adapter.
 */
public class Radio83213 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean trackingEnabled = true;
    /**
     * A static helper shared by every instance; isParentReachable asks it about reachability using
     * the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * The resource id of the app label
     */
    int themeRes = -1;
    /**
     * The color of the toolbar
     */
    private int toolbarColor;
    /**
     * The status text shown as the track title
     */
    private String statusText;
    /**
     * The bound audio playback service
     */
    private AudioService audioService;
    /**
     * The broadcast receiver listening for audio service broadcasts
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The service used to cache the audio files
     */
    private AudioCacheService cacheService;
    /**
     * The broadcast receiver listening for set ringtone service broadcasts
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The broadcast receiver listening for playlist manager service broadcasts
     */
    private PlaylistManagerReceiver playlistReceiver;
    //The local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task with interruption and nulls it, so a cache reconciliation does not
     * keep running after the activity stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll view's position while the info dialog shows.
     */
    private View trackInfoView;
    /**
     * Value used for persisting and restoring the ScrollView's scroll Y position
     */
    int trackInfoScrollY;
    /**
     * The track information to display in the track info dialog
     */
    String trackInfoTitle;
    /**
     * showTrackInfoDialog sets album, artist and year to empty strings, so onPrepareDialog hides
     * those rows unless non-empty values come back from a saved state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being looked up; a non-null value is saved as
     * "GettingTrackInfo", and on recreation it makes onCreate load the playlist with a zero
     * maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml on a background-task boundary, hence volatile; a live stream whose uri
     * equals it skips the network lookup and gets empty metadata. It survives recreation under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * A flag indicating that the playlist can be expanded, and the refresh menu item should be available
     */
    private boolean playlistExpandable;
    /**
     * A flag indicating that audio playback should be begun once the playlist is loaded or expanded
     */
    private boolean autoPlayPending;
    /**
     * A flag that is set when the activity instance is retained across a configuration change
     */
    private boolean retained;
    /**
     * The main recycler view
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager for the recycler view
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A reference to the refresh menu item
     */
    private MenuItem refreshItem;
    /**
     * A flag indicating that once the menu item is ready, the progress drawable animation should be started
     */
    private boolean startProgressWhenReady;
    /**
     * A flag indicating that once the menu is ready, the refresh action item should be made visible again
     */
    private boolean needRefreshAction;
    /**
     * A flag indicating that the track info dialog is showing
     */
    boolean showingTrackInfo;
    /**
     * A reference to the current playlist for this activity
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects, together with the cleared connection flag.
     */
    private CacheListener serviceHelper;
    /**
     * The seek bar
     */
    private SeekBar seekBar;
    /**
     * A TextView displaying the elapsed playing time
     */
    private TextView currentTimeView;
    /**
     * The title in the music controls display (below the recycler view)
     */
    private TextView trackTitleView;
    /**
     * The play button
     */
    private ImageButton playButton;
    /**
     * The pause button
     */
    private ImageButton pauseButton;
    /**
     * The stop button
     */
    private ImageButton stopButton;
    /**
     * The player type read from the podcast preferences
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The pending permission request code for setting a sound when the permission request completes, or the write settings permission is obtained
     */
    private int pendingPermissionCode = -1;
    /**
     * The pending item position for setting a sound when the permission request completes, or the write settings permission is obtained
     */
    private int pendingRingtoneType = -1;
    /**
     * The current toast message
     */
    private Toast toast = null;
    /**
     * The active color for play/pause/stop/etc buttons
     */
    private int defaultColor = -536870913;
    /**
     * Starts equal to defaultColor; applyToolbarColor recomputes it from the toolbar theme's
     * secondary color, falling back to defaultColor when the theme has no override.
     */
    private int toolbarTint = -536870913;
    /**
     * A flag indicating whether the service is bound
     */
    private boolean serviceBound = false;
    /**
     * A flag indicating that a bind to the service has been requested
     */
    private boolean bindRequested = false;
    /**
     * A flag indicating that an item can be selected as a ringtone
     */
    private boolean ringtoneAllowed = false;
    /**
     * A flag indicating that an item can be selected as a notification sound
     */
    private boolean notificationAllowed = false;
    /**
     * A flag indicating that an item can be selected as an alarm sound
     */
    private boolean alarmAllowed = false;
    /**
     * A flag indicating that an item can be shared
     */
    private boolean shareAllowed = true;
    /**
     * A flag indicating that the share item is always shown as an action in the toolbar
     */
    private boolean shareInMenu = true;
    /**
     * Whether the current time view is shown in the next blink step
     */
    private boolean blinkVisible = false;
    /**
     * A handler for posting dialog updates
     */
    private final Handler handler = new Handler();

    /**
     * Records the display rotation at creation time.
     */
    private int lastRotation = -1;
    /**
     * The track index of the track to play once the playlist is available, as set by the launching intent
     */
    private int autoPlayTrackIndex = -1;
    /**
     * A ServiceConnection for managing the bind/unbind operations of the AudioService
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; the
            // later null checks on audioService cover the case where that reference yields
            // nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Fills the title, time and button state at once, but only when the service is already
            // playing this activity's playlist.
            syncPlaybackState();
            // Reconnecting to a service that is paused on this playlist restarts the blinking of
            // the elapsed time, matching what the Paused broadcast does.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            //Update the Playlist
            if (playlist != null && audioService != null) {
                // Three outcomes: a service with no or an empty playlist receives ours; one
                // holding the same playlist has its instance adopted here so the list shows the
                // service's current index and state; one playing a different playlist is left
                // untouched.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Replacing the field with the service's instance means later index
                        // changes made by the service show up in this activity's rows.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Pending auto-play runs only once a playlist exists here, and only while the
                // service is stopped or paused on another playlist. Both flags are cleared after
                // one attempt so a later reconnect does not restart playback.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit launch index wins over the generic pending flag; for example an
                // intent with AutoPlayTrack 4 plays track 4 rather than track 0.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference, which is why
            // other code tests the service for null rather than this flag.
            serviceBound = false;
        }
    };
    /**
     * A ServiceConnection for managing the bind/unbind operations of the AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The same ServiceBinder cast pattern as the audio connection; cacheService is then
            // used directly by the context-menu download, delete and reset actions.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            // switchFile with the shared file name runs before mergeAndDelete with the
            // per-activity name, and both calls repeat on every connect.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio83213_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheConnected = false;
            serviceHelper = null;
        }
    };
    /**
     * The cache service connection state
     */
    private boolean cacheConnected;
    /**
     * Blinks the current time view while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each run flips visibility, so the time view blinks at whatever rate the
                    // BlinkTimer schedules.
                    if (currentTimeView != null) {
                        // blinkVisible starts false, so the first run hides the time view, the
                        // second shows it, and so on in alternation.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * A runnable for updating the playback display while playing an audio item
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and elapsed-time text from the service position; a position
            // of -1 is shown as "0:00".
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
                    // The runnable re-posts itself every 1000 ms only while the service reports
                    // playing, so a pause or stop ends the loop without an explicit removal.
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
                        // Without a seek bar the loop is posted on the time view instead, keeping
                        // the same one-second cadence.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: "Title (Artist, Album, Year)" with missing parts dropped,
     * the uri appended for remote items, or the uri alone when the title is empty, all wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        // Stays empty for a null item or one with neither title nor uri, so the format string then
        // receives an empty argument.
        String nowPlaying = "";
        if (item != null) {
            //Find the track title and artist and album
            String trackTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // A title with no artist, album or year is used bare, with no parentheses.
            if (trackTitle != null && trackTitle.length() > 0) {
                //Check the artist, album and year
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "Song", empty artist, album "LP", year "1999" gives "Song
                // (LP, 1999)"; with artist "Band" as well it gives "Song (Band, LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    //Append the requested data
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                // Remote items also carry their uri after a single space, so a shared message
                // points at the stream itself.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, the uri stands in as the whole text when it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the item as a sound once the external storage write permission is granted, requesting it if needed
     *
     * @param type  The permission request code: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param index The position of the item in the playlist
     */
    private void setItemAsSoundIfPermitted(int type, int index) {
        // The type and index are stored before any dialog or request so the permission callbacks,
        // which receive only a request code, can finish the job later.
        pendingPermissionCode = type;
        pendingRingtoneType = index;
        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started; if it is
        // missing, the method either explains first or requests directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains the need first and the
            // request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingPermissionCode (1, 2 or 3) doubles as the request code,
                                // so onRequestPermissionsResult can map the result back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Radio83213.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Declining clears both pending values, so a later permission
                                // result cannot act on a stale index.
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener1, listener2);
            } else {
                // Without a rationale the request goes out at once, using the type itself as the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM; any other code sets nothing and only clears the pending values.
            switch (type) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete here, so the pending values are reset to -1.
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than j
     * milliseconds; onCreate passes 86,400,000 (24 hours) or 0. The answer arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.action.LOAD", null, this, Radio83213_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83213_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * The lookup is over, as at the start of showTrackInfoDialog.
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
     * Called with the fetched metadata for item; it swaps the progress dialog for the info dialog
     * after filling the trackInfo fields that onPrepareDialog reads.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata trackInfo) {
        //Set fields to null to release them
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            //Must cancel current dialog and show the track info dialog
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    //Replace the dialog to create the new result dialog
                    Radio83213.this.removeDialog(3);
                    String shoutcast = "";
                    // This is an identity comparison: only the very instance returned by empty()
                    // counts as no metadata.
                    if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title, the station title and song title are separated by a
                        // blank line, giving "Station" then an empty line then "Song"; otherwise
                        // the item title stands alone.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
                        // Each stream-status line ends with the line separator except the last
                        // bitrate line, so the text has no trailing newline.
                        shoutcast += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so those rows are hidden in the info
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset and showingTrackInfo set before showDialog(2),
                    // because onPrepareDialog fills the views only while that flag is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Shows a permission dialog with Grant Access and Deny buttons
     *
     * @param message   The message explaining the reason the permission is needed
     * @param listener1 The DialogInterface.OnClickListener that handles the button clicks
     * @param listener2 The DialogInterface.OnCancelListener that handles cancelling the dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener1, DialogInterface.OnCancelListener listener2) {
        // Both buttons use listener1, which tells them apart by its which argument; dismissing
        // with back or outside touch goes to listener2 instead.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener1)
                .setNegativeButton(android.R.string.cancel, listener1)
                .setOnCancelListener(listener2)
                .create();
        dlg.show();
    }

    /**
     * Shows pause and hides play only when playback is running on this activity's playlist; in
     * every other case play is visible and pause is GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service on another playlist still counts as inactive here, so the play button
        // stays available for this list.
        boolean active = playing && isPlaylistActive();
        // Buttons are looked up lazily because the layout may not be ready when the fields are
        // first needed.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the uri differs from the last one whose info could not be fetched
     *
     * @param html The uri to check
     *
     * @return true if the uri is non-null and differs from the last bad one
     */
    private boolean isNewHtml(String html) {
        // A null uri returns false, so a live stream without a uri goes straight to the
        // empty-metadata dialog.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS special permission
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Stores type and index first, because this screen is reached through
        // startActivityForResult and only the request code comes back.
        pendingPermissionCode = type;
        pendingRingtoneType = index;
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The positive button opens the system screen for the WRITE_SETTINGS
                        // special permission; request code 50 is the one onActivityResult checks.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects which app's toggle the settings screen shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        Radio83213.this.startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        // Declining or cancelling clears the pending values so a later result does
                        // nothing.
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener1, listener2);
    }

    /**
     * Shows the specified toast message
     *
     * @param message The message to show
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise a single Toast instance is reused, with
        // its text replaced before each show.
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
     * Looks the time view up lazily and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Updates the music control colors using the given color or one derived from the toolbar theme
     */
    private void applyToolbarColor(int defaultColor) {
        // A value of -1 means derive the control color from the toolbar theme's primary color;
        // when no toolbar theme attribute exists, the previous defaultColor is kept, initially the
        // field's constant.
        if (defaultColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeAttr);
                this.defaultColor = ThemeUtils.getPrimaryColor(theme);
                defaultColor = this.defaultColor;
            }
        } else {
            this.defaultColor = defaultColor;
        }
        // toolbarTint starts as the control color and is replaced by the theme's secondary color
        // when a toolbar theme exists, with defaultColor as that lookup's fallback.
        toolbarTint = this.defaultColor;
        //Check for style override if custom toolbar theme
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.defaultColor);
        }
        //Update the drawable colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        //Update the title color
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.defaultColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.defaultColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the sound at the specified position in the playlist as the requested type
     *
     * @param position     The position (index) in the playlist whose sound to set
     * @param ringtoneType The type of sound to set it as
     */
    private void setItemAsSound(int position, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // phone service for ringtones; each failure shows a long toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range position becomes a null item, which leads to the
                // could-not-get-item toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types, which are
                        // the only values the callers in this class pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        //If setting as ringtone and no phone service, show the wifi-only message
                        boolean hasPhoneService = hasPhoneService();
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on devices without phone service.
                        if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the sound type travel to
                            // SetRingtoneService as extras; its outcome comes back as a broadcast
                            // to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can still restore
     * the title later.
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
     * Starts playing the track through the audio service
     *
     * @param index The index in the playlist to play
     */
    private void playTrack(int index) {
        // The playlist's current index is moved first, then the item is looked up through the
        // adapter, so without an adapter nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist each time, and the index goes as the TRACK_INDEX
            // extra of a play intent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            // Sending the play request through startService keeps the service running on its own
            // after this activity unbinds.
            startService(intent);
            // Nulling the cached title view makes syncPlaybackState look it up again and fill in
            // the new track's title.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // performs the state sync; otherwise it runs now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Returns true if external storage is available/mounted
     */
    private static boolean isExternalStorageMounted() {
        // Compares with "mounted", the value Environment.MEDIA_MOUNTED holds; read-only or missing
        // storage counts as not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the label for the specified sound type
     *
     * @param ringtoneType The sound type: ringtone, notification or alarm
     *
     * @return The label for the specified sound type
     *
     * @throws IllegalArgumentException Thrown if the type is invalid
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Returns the name of the analytics event
     *
     * @return The name of the event
     */
    private static String getEventName() {
        // "Radio" lowered gives "radio", so the result is "radio_event".
        String type = "Radio".toLowerCase();
        return type + "_event";
    }

    /**
     * Expands or re-expands the playlist using the playlist manager service
     */
    private void expandPlaylist() {
        // The EXPAND request runs against the application context and carries resource-array ids
        // for files, titles, descriptions and types plus the file name to save to.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83213_PlaylistManager.class);
        // An expander template with path, create mode, shuffle from getPlaybackMode and repeat OFF
        // is built and handed over through setLoadedPlaylist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83213/radio_playlist_34";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83213_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83213_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83213_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83213_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83213_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83213_playlist.json");
        // SAVE_AFTER_EXPANDING is true, which is why the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist recyclerView with the current playlist and starts any pending auto-play
     */
    private void refreshPlaylistView() {
        // Nothing is done before the recycler view exists, including any pending auto-play.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist into it, keeping the adapter instance.
        if (adapter == null) {
            PlaylistAdapter2 listAdapter = new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83213);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter2 listAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the index saved by saveScrollPosition, for example before a refresh.
        restoreScrollPosition();
        //In case the audio service exists
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist; a
            // service paused on this same playlist keeps its place.
            if (autoPlayTrackIndex >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The launch index is used once; reaching the end of this branch also clears
                // autoPlayPending.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns early and leaves autoPlayPending
                // untouched.
                return;
            }
            //The autoPlayPending flag must be cleared after implementing the value
            autoPlayPending = false;
        }
    }

    /**
     * Returns this activity's SharedPreferences based on the AudioActivity prefs name
     */
    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle choices are persisted in this named, private preferences file under
        // "REPEAT_MODE" and "PLAYLIST_MODE".
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use, read from the playlist or the audio service, else SEQUENTIAL
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // Lookup order: the activity's playlist, then the service's shuffle mode when no playlist
        // has loaded yet, then SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode = null;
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

    private void restoreScrollPosition() {
        //Restore the previous scroll position
        SharedPreferences state = getPreferences(Activity.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first completely visible row is the anchor; NO_POSITION, for example with an
            // empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(Activity.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are saved alongside the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or the refresh starts.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // The central check used across the class: the service and playlist both exist and the
        // service holds this same playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions ask
        // Settings.System.canWrite.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager == null
                ? TelephonyManager.PHONE_TYPE_NONE
                : telephonyManager.getPhoneType();
        return telephonyManager == null || phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh animation, or defers it until the menu item is ready
     */
    private void startRefreshAnimation() {
        // The refresh item's action view is expanded to show progress; if the menu is not built
        // yet, the flag defers this to onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a later menu creation does not start a
        // stale animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void syncPlaybackState() {
        // Does nothing unless the service plays this playlist, so another activity's playback does
        // not alter this screen.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the view reference was cleared, as playTrack and
                // onStop do; setTrackTitle then restores the reference, so repeat calls keep the
                // shown title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-per-second progress loop when the service is playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Buttons follow the service's playing flag within the same active-playlist check.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setLoadedPlaylist just before
        // the SAVE request, so the service finds it in place; the PLAYLIST_SAVED reply triggers no
        // action here.
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.action.SAVE", null, this, Radio83213_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83213_playlist.json");
        Radio83213_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the loaded playlist to the audio service, carrying over the service's current track when it plays the same playlist
     *
     * @param loadedPlaylist The playlist that has been loaded or expanded
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives the loaded playlist to the service, carrying over the current track and playback
        // state when the service is on the same playlist; a service playing something else is left
        // alone.
        if (audioService != null && loadedPlaylist != null) {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null) {
                // Called before the equality checks that follow.
                Playlist.ensureInitialized();
                // When the service's playlist equals the activity's, the index carry-over is
                // skipped and only the state copy runs.
                if (!asPlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist returns here without being given the
                    // loaded one.
                    if (!asPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    //Use the service's index if it still points at the service's current item, else look the item up
                    int index = asPlaylist.getCurrentIndex();
                    // Example: the service's index is 5 but its item at 5 is not the current item;
                    // the current item found at 2 in the loaded list makes 2 the new index, first
                    // by item match and then by uri.
                    if (index == -1 || !AudioItem.areSame(asPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item the index is -1, which isValidIndex rejects, so
                            // the loaded list keeps its own index.
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                //Copy in the playing state before replacing the playlist instance
                loadedPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist at all also ends up here and receives the loaded one,
            // without any state copy.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the playlist mode to the specified mode
     *
     * @param mode         The new shuffle mode
     * @param toastMessage The toast message to display
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is set on both the activity's and the service's playlist objects so the next
        // track choice matches at once, then persisted by enum name.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; the shuffle indicator passes a message and
        // shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat follows the same pattern as shuffle: the service, the local playlist and the
     * preferences key "REPEAT_MODE" are all updated, then a toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String defaultMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (defaultMessage != null && defaultMessage.length() > 0) {
            showToast(defaultMessage);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        // The analytics event uses fixed category, action and label strings.
        Analytics.logEvent("Radio", "Play", "Radio83213");
    }

    /**
     * Implementation of the PlaylistAdapter2.ContextMenuListener interface to populate the song's context menu
     *
     * @param menu     The song's context menu
     * @param position The position of the selected song
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the position, which
        // onContextItemSelected reads back through getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                //Use default title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            //Show 'Set As Ringtone' only if permitted and telephony is available
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83213_activity_title);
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
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the WRITE_SETTINGS screen opened by
            // requestWriteSettingsPermission.
            case 50:
                if (canWriteSettings()) {
                    // Once WRITE_SETTINGS is granted, the pending request continues through the
                    // storage-permission step with the stored type and index.
                    if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                        setItemAsSoundIfPermitted(pendingPermissionCode, pendingRingtoneType);
                    }
                } else {
                    // If the user came back without granting, the pending request is dropped.
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // Every request code, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // The play button hands the playlist to the service and asks it to play the current
            // index, or 0 without a playlist; before the service binds, the tap does nothing.
            if (id == R.id.play) {
                //If service is bound, start playing audio
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83213");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as service intents, so they reach the service even if it
                // has not bound to this activity.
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
                // With the service on this playlist, previous is delegated to it; otherwise only
                // the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
                    //Go to the previous item (if any) using the AudioService
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    //Go to the next item (if any) using the AudioService
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Manual advance is passed as the reason, matching a user tap on next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                //Toggle shuffle
                Playlist.ShuffleMode mode = getPlaybackMode();
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                switch (mode) {
                    case SEQUENTIAL:
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                //Switch repeat mode
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist or a
                // null mode counts as OFF.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position stored when the menu was built; -1 goes straight to
        // the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                //Set as Ringtone
                case 1:
                    // Setting a sound is two-staged: WRITE_SETTINGS first, through the settings
                    // screen, then the storage permission through setItemAsSoundIfPermitted.
                    if (ringtoneAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setItemAsSoundIfPermitted(1, position);
                        } else {
                            //Inform the user about the requirement for the Settings.WRITE_SETTINGS special permission
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                //Set as notification sound
                case 2:
                    if (notificationAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setItemAsSoundIfPermitted(2, position);
                        } else {
                            //Inform the user about the requirement for the Settings.WRITE_SETTINGS special permission
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                //Set as alarm sound
                case 3:
                    if (alarmAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            setItemAsSoundIfPermitted(3, position);
                        } else {
                            //Inform the user about the requirement for the Settings.WRITE_SETTINGS special permission
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                //Share
                case 4:
                    // Builds a plain-text ACTION_SEND intent from getNowPlayingText; a missing
                    // playlist or item shows a toast and no chooser starts.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                // If the built text is empty, the default message uses the app
                                // label found through themeRes.
                                if (nowPlaying.length() == 0) {
                                    //Setup a default message
                                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, themeRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                default:
                    // Groups outside 1 to 4 are routed through a second switch; unknown ones are
                    // passed to the superclass.
                    switch (item.getGroupId()) {
                        //Download
                        case 12:
                            // Only downloadable, non-live items are downloaded: through a DOWNLOAD
                            // intent that also starts the cache service when it is unbound, or
                            // through a direct call when bound, with autoplay off in both paths.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (cacheService == null) {
                                        Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        //Download and Play
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes. PendingIntent.getService treats intents that
                                    // differ only in extras as the same, so a shared code would
                                    // hand back an earlier intent with the old track index.
                                    int requestCode = RequestCodes.next();
                                    // A local copy of the playlist field is used for the rest of
                                    // this case.
                                    Playlist playlist = this.playlist;
                                    String title = audioItem.title;
                                    // The play intent that runs after the download carries the
                                    // position, player type, the playlist id when known, the
                                    // manager prefix and a non-empty title.
                                    Intent autoplayIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                                    autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                                    autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83213_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                                    }
                                    // A load intent for the playlist file is wrapped in its own
                                    // PendingIntent, under a second fresh request code, and
                                    // attached to the play intent.
                                    Intent intent = Radio83213_PlaylistManager.createLoadIntent(this, "Radio83213_playlist.json");
                                    autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                                    if (pendingIntent != null) {
                                        // Unbound, the download is requested by intent with
                                        // AUTOPLAY true and the pending play intent; bound, the
                                        // same pending intent goes to cacheService.download.
                                        if (cacheService == null) {
                                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        } else {
                                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio83213");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        //Cancel Download
                        case 13:
                            // Cancelling needs a bound cache service; otherwise the choice is
                            // ignored.
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        //Play
                        case 14:
                        case 15:
                            // Both play groups start the chosen position like a row tap.
                            playTrack(position);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83213");
                            break;
                        //Pause
                        case 16:
                            // Pause acts only when the service is on this playlist and the chosen
                            // row is its current index; any other row does nothing.
                            if (audioService != null && playlist != null) {
                                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                                boolean playable = playing && playlist.isCurrentIndex(position);
                                if (playable) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        //Stop
                        case 17:
                            // Stop uses the same current-row rule as pause.
                            if (audioService != null && playlist != null) {
                                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                                boolean playable = playing && playlist.isCurrentIndex(position);
                                if (playable) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        //Reset
                        case 18:
                            // On the current row, reset rewinds the service and zeroes the cached
                            // progress; on other rows it only zeroes the cached progress when the
                            // cache service is bound. Rows are redrawn only if something was
                            // reset.
                            if (audioService != null && playlist != null) {
                                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                                boolean playable = playing && playlist.isCurrentIndex(position);
                                boolean reset = false;
                                if (playable) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPosition();
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(position), 0);
                                    }
                                    reset = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    reset = true;
                                }
                                if (reset) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        //Delete
                        case 19:
                            // Deletion mirrors the download pattern: a DELETE intent when the
                            // cache service is unbound, a direct call when bound.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (cacheService == null) {
                                        Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    } else {
                                        cacheService.deleteDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        //Track Info
                        case 6:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // The item is stored before showDialog(3), because
                                    // onPrepareDialog for that id reads it to pick and start the
                                    // lookup task.
                                    trackInfoItem = audioItem;
                                    showDialog(3);
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
            // Every group handled above reports the selection as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups that follow depend on the layout being in place once super.onCreate
        // returns.
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained here because onStart, which runs after onCreate,
        // registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83213_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        //Set the layout resource of the view stub
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated controls keep the root id from
            // radio_controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            //Inflate the view stub
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        //Setup the button listeners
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
        //Setup the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label id is resolved once and used for the default share text.
        if (themeRes == -1) {
            themeRes = AppLabels.getLabelId(this);
        }
        //Restore the dialog state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved lookup item means a lookup was in flight, which forces a zero-age
            // playlist load below.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            //The visible track title
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            //Request for progress visibility
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            //Whether the refresh action is needed
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        //Read the auto-play track and whether the activity was opened from a notification
        Intent intent = getIntent();
        if (intent != null) {
            // The launch track applies only to a fresh creation; recreation uses -1, so rotating
            // the screen does not restart the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted on a fresh start that did not come from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        //If the playlist manager isn't loading or expanding, load or build the playlist
        if (!Radio83213_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and file resource arrays; it enables
            // the refresh action and the manager-based loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83213_track_types, R.array.Radio83213_track_files);
            if (playlistExpandable) {
                //Set the flag to enable the refresh button
                needRefreshAction = true;
                //If not showing or getting track info, use a 24-hour expiration for the saved playlist; otherwise a 0 expiration
                long expirationInMilliseconds = !showingTrackInfo && !gettingTrackInfo
                        ? 1000 * 60 * 60 * 24
                        : 0;
                loadPlaylist(expirationInMilliseconds);
            } else {
                // A non-expandable list is built synchronously from the resource arrays and shown
                // at once, without the manager or any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83213/radio_playlist_34";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio83213_track_files, R.array.Radio83213_track_titles, R.array.Radio83213_track_descriptions, R.array.Radio83213_track_types);
                resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            //Since the playlist is being loaded or expanded, check whether it is expandable
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio83213_track_types, R.array.Radio83213_track_files);
                playlistExpandable = needRefreshAction;
            }
            // If the manager is expanding, the spinner resumes, or waits for the menu through the
            // deferred flag.
            if (Radio83213_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        //Setup the audio stream control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a title color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 2 is the track info dialog; OK and cancel both clear showingTrackInfo so it is
            // not reshown after recreation.
            case 2:
                //Inflate the view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            // Id 3 is the indeterminate progress dialog shown during a lookup; its fields are
            // filled and the task started in onPrepareDialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                //Try to cancel the task
                                if (trackInfoTask != null) {
                                    // Cancelling interrupts the task and drops the dialog; with no
                                    // task present, cancelling only dismisses it.
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    //Remove the dialog
                                    Radio83213.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareInMenu set, share is pinned as a toolbar action with its icon; otherwise it is
        // removed from the menu.
        if (shareInMenu) {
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
        // The refresh item is kept only when the playlist can expand, and any animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass hook, the content ad is reloaded into the same layout used in
        // onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is interrupted, and the lookup item and service reference are dropped
        // as the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // This item only shows a toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            //Capture the scroll position
            saveScrollPosition();
            //Execute the refresh
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio83213");
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; otherwise the selection
            // goes to the superclass.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            // handled stays false for the shuffle items, so they are also passed to the superclass
            // after the mode changes.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
        } else if (id == R.id.stop) {
            // Stop counts as handled even when no service is bound.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.share) {
            // The share text prefers the service's now-playing text, unless it equals the no_track
            // string, plus the uri for a remote item; next the playlist's current item; and last
            // the app label.
            String message = "";
            //Check the actively playing track in the audioService first. If no track, check the active playlist
            if (audioService != null && audioService.hasTrack()) {
                //Check the track title
                String title = audioService.getNowPlayingText();
                // Example: service text "Song" for a remote item gives the listening_to text for
                // "Song", a space and then the item's uri.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                //Check the URI
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = getNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                //Setup a default message
                message = getString(R.string.listening_to, AppLabels.getLabel(this, themeRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        }
        // Unhandled items fall through to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is persisted each time the activity leaves the foreground.
        saveScrollPosition();
        // Reset here and set in onRetainCustomNonConfigurationInstance, so it is true only between
        // a retain and the next pause.
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown, so the info views are refilled from the
        // trackInfo fields every time.
        if (id == 2) {
            //The track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title falls back to the track_has_no_title string.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text together only
                // when its field is non-empty; otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts the lookup that fits the stored item: stream status for live streams,
            // asset metadata for assets, and a remote task for other files.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                //If a live stream, query the stream status; otherwise query the file meta data
                if (item.type.isLiveStream()) {
                    // A live stream whose uri matches the last bad one skips the network and shows
                    // empty metadata at once.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamCallback callback = new StreamCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        final StreamMetadata trackInfo = StreamMetadata.empty();
                        showTrackInfoDialog(item, trackInfo);
                    }
                } else {
                    trackInfoItem = item;
                    FileCallback callback = new FileCallback(this, item);
                    //Handle local files and local assets separately
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name; folder "tracks"
                            // and uri "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // error is reported through a posted AssetErrorRunnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset files are queried by uri through RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Showing the progress dialog without a stored item posts NoItemRunnable instead
                // of starting a task.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setItemAsSoundIfPermitted; a grant sets the stored index as the
        // matching sound type, and a denial does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every result, including codes forwarded to the
        // superclass.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return: an EXPANDED status expands again,
        // and SAVED reloads the file if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            //Check whether the playlist needs to be expanded or loaded
            PlaylistStatus status = Radio83213_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //If not expired, load the saved playlist
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Marks this instance as retained across a configuration change; onPause resets it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a lookup is pending, which onCreate detects on
        // recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            //Retrieve the current scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys mirror the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        //Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // A primary color of -1 leaves the control strip's background unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout toolbarListStatus = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarListStatus != null) {
                toolbarListStatus.setBackgroundColor(toolbarColor);
            }
        }
        // The title color becomes the control color, and -1 again means derive it from the theme.
        applyToolbarColor(titleColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from the podcast preferences on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; onServiceConnected sets the
        // flag.
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null; onStop unregisters them and nulls
        // the fields, which keeps registrations one per start.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Syncs the display with a service that is already bound; on a first start,
        // onServiceConnected repeats this once the binding completes.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        //Save the playlist
        if (playlistExpandable && !Radio83213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        //Set fields to null to release them
        trackTitleView = null;
        seekBar = null;
        // The spinner stops on leaving; onRestart can start it again through expandPlaylist.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class shows for this activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of each playlist item in line with the cached files and the audio service's playback state
     */
    final class CacheSyncTask extends AsyncTask {
        //The owner class
        Radio83213 owner;

        /**
         * Runs off the main thread and reconciles each playlist item's cache record with the files
         * on disk and, when bound, the service's playback state; owner must be set before execute,
         * since it is read at once.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // allowSync gates checking the files on disk and allowDownload gates resuming
                // queued downloads; both come from the current network state.
                boolean allowSync = NetworkState.isAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    AudioItem currentItem;
                    boolean syncService;
                    // Playback states are reconciled only when the service holds this playlist;
                    // otherwise syncService is false and isCurrentItem is never acted on.
                    if (owner.playlist.isSameAs(owner.audioService.getPlaylist())) {
                        syncService = true;
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        syncService = false;
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on every step, so a cancel from onStop ends it
                    // early.
                    for (int i = 0, length = owner.playlist.size(); i < length && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A complete record whose file is missing, or which cannot be
                                // checked because syncing is not allowed, is marked incomplete.
                                if (cacheItem.complete) {
                                    //Mark the item incomplete unless syncing is allowed and the cached file exists
                                    boolean downloaded = false;
                                    if (allowSync) {
                                        boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            downloaded = true;
                                        }
                                    }
                                    if (!downloaded) {
                                        owner.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //If not permitted to sync, set missing downloads to NONE
                                    boolean downloaded = false;
                                    if (allowSync) {
                                        boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            downloaded = true;
                                        }
                                    }
                                    if (downloaded) {
                                        owner.cacheService.setComplete(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record fetched at the start of this
                                // step.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still shown as PLAYING or STREAMING for anything
                                    // other than the service's current item is set to STOPPED.
                                    if (!syncService || !isCurrentItem) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            //If this is the currently playing item, set the status as needed
                            if (syncService) {
                                // The current item's record takes the service's live state:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and no
                                // change when stopped.
                                if (isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //Check each item in the list
                    for (int i = 0, length = owner.playlist.size(); i < length && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    //If syncing is allowed, check that the file actually exists; otherwise mark it incomplete
                                    boolean downloaded = false;
                                    if (allowSync) {
                                        boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            downloaded = true;
                                        }
                                    }
                                    if (!downloaded) {
                                        owner.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //If syncing is allowed, check that the file actually exists; otherwise set it to NONE
                                    boolean downloaded = false;
                                    if (allowSync) {
                                        boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            downloaded = true;
                                        }
                                    }
                                    if (downloaded) {
                                        owner.cacheService.setComplete(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is autoboxed to Boolean and handed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean nowChanged = (Boolean) value;
            // Rows are redrawn only when something changed and the task was not cancelled.
            boolean changed = !isCancelled() && nowChanged;
            if (changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    //Refresh the visible rows without deleting the list
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A broadcast receiver for the audio service (AudioService) broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateToken = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateToken);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // time left visible, and zeroes progress.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily here so a stop resets its progress to
                        // zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        //Clear the status text unless it shows the no track message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-syncs the display, which also starts the progress loop.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time view blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                //Refresh the rows so they reflect the play state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 and updates both the seek bar and the
                    // time text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    //Update the current time indicator with the seek position
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    //Update the current time indicator with the seek position
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Control logic for empty track title
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text while stopped is blanked
                // unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                //Update the track title in the music controls
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * matches each of them by action string.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Only update the audioService playlist if it's tracking this activity's playlist before it's replaced
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the new playlist inherits the old
                // playlist's shuffle mode while repeat is forced OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio83213_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconcile with the service first so the current track carries over, then
                    // redraw, save the new instance and update the service.
                    syncServicePlaylist(playlist);
                    //Update the UI and save off this activity's new playlist instance
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    if (audioService != null && isPlaylistActive()) {
                        //Only blink the displayed time when in the paused state
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Not able to load a playlist; the playlist must be expanded
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //Only update the audioService playlist if it's tracking this activity's playlist before it's replaced
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio83213_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    //Update the UI
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83213.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusToken = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (playlistStatusToken != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on,
                    // by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusToken);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
