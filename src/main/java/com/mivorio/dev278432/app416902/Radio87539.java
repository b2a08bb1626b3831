/*
 * Runs a playlist screen for one radio station: it shows the station's tracks in a RecyclerView,
 * starts, pauses and stops playback through a bound AudioService, and keeps the controls in step
 * with that service. Tracks come either straight from string-array resources or through
 * Radio87539_PlaylistManager, a service that loads, expands and saves the list as JSON and reports
 * back by local broadcast. On start the activity binds AudioService and AudioCacheService and
 * registers three local receivers; on stop it saves the list if needed, unbinds and unregisters.
 * Control and state are split between the service's playlist and this activity's `playlist` field,
 * which are merged whenever a list arrives or a service connects. Context-menu groups carry the
 * action and item ids carry the track position, and ringtone requests pass through the storage and
 * write-settings permission steps before SetRingtoneService is started.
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
 * Listens for its own button clicks and for the playlist adapter's item-click and context-menu
 * callbacks. All UI work happens on the main thread; background work is done by the track-info
 * tasks and CacheSyncTask.
 */
public class Radio87539 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    /**
     * Starts at -1 and is replaced in onCreate by AppLabels.getLabelId; the value is later passed
     * to AppLabels.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;

    /**
     * Ringtone request held while a permission dialog or the write-settings screen is open; -1 in
     * either field means no request is pending, and every exit path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Fetched in onCreate; the receivers are registered with it in onStart and removed in onStop,
     * so it must exist before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * List shown by the adapter; when a bound service already holds an equivalent list, this field
     * is replaced by the service's instance so both share one current index and one playback
     * state.
     */
    private Playlist playlist;
    /**
     * Used by restoreListPosition and saveListPosition to scroll to, and read, the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * True when the track resources must be expanded by the playlist manager rather than read
     * directly; it decides whether onRestart reloads and onStop saves, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to fill rows and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog; set by showTrackInfo, shown by onPrepareDialog, and saved
     * and restored with the instance state so the dialog survives a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Background task fetching track information; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information is being fetched; saved as a parcelable so that a recreated activity
     * loads the playlist with a zero max age.
     */
    AudioItem gettingTrackItem;
    /**
     * Volatile because it may be read from callback threads; isNewBadHtml compares stream uris
     * against it.
     */
    volatile String lastBadHtml;

    /**
     * Mirror of the title text, kept so onSaveInstanceState can store it and the receivers can
     * compare it with the no-track string.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    // Tracks which playlist item (if any) should autoplay.
    private int autoPlayTrackIndex = -1;

    // If true, the first track in the list should start playing when
    // the playlist has been loaded.
    private boolean startPlaybackOnLoad;

    /**
     * Refresh action item from the options menu; null until the menu is built or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    private int lastRotation = -1;
    /**
     * Starting colour used until applyThemeColor works out one from the theme or the toolbar
     * swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Bound cache service; when it is null the context-menu actions fall back to sending intents
     * to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheListener cacheListener;
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    /**
     * Connection for AudioService. On connect it settles which playlist instance the service and
     * the activity share, then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service obtained here can be null, so every later step tests audioService before
            // using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Fills in the title and elapsed time at once in case the service is already playing
            // this list.
            updateProgressDisplay();

            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service playing this list makes the time display blink, as the Paused
                // broadcast would.
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this activity's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback may start when the service is stopped, or
                // when it is paused on some other list; a service paused on this same list is left
                // alone so a resume is not overridden.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !isCurrent;
                // An auto-play index from the launching intent wins over the plain start-on-load
                // flag; both are cleared so the start happens once, whether it runs here or in
                // updateTrackList.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (canStart) playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at the shared cache file first, then any entries left
            // in this activity's own cache file are merged into it and that file is removed.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio87539_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the listener reference on disconnect means nothing keeps notifying through
            // a dead service.
            cacheListener = null;
        }
    };

    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind a second time; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Only sharing starts enabled; the ringtone, notification and alarm entries in
     * onCreateItemContextMenu are added only when these flags are true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Toggles the elapsed-time view on and off while playback is paused; started on a Paused state
     * and stopped on Playing, Stopped or Preparing.
     */
    private BlinkTimer blinker;

    private boolean blinkVisible = false;
    /**
     * One Toast is reused so that a new message replaces the text of the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created by the field initialiser on the thread building the activity, the main thread, so
     * runnables posted by background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar and the elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the time then shows "0:00"
                    // instead of a formatted value.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posts itself again only while the service is playing, so the loop ends
                        // by itself on pause or stop and is restarted by updateProgressDisplay.
                        seekBar.postDelayed(Radio87539.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Same update without a seek bar; the repost goes through the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio87539.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public Radio87539() {
        // Each blinker tick flips the time view between visible and invisible, so a paused time
        // display flashes.
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView
                            .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }


    /**
     * Builds the share or now-playing line: the title is followed by a bracketed list of the
     * artist, album and year fields that are non-empty. With title "Song", artist "A", no album
     * and year "1999" the text is "Song (A, 1999)"; a remote item then gets a space and its uri
     * appended.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                nowPlayingText = item.isRemote()
                        ? (title.length() > 0 ? (title + " ") : title) + item.uri
                        : title;
            } else {
                String itemName = item.uri;
                if (itemName != null && itemName.length() > 0) nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Permission step for a ringtone request: it records the request, asks for external-storage
     * write access if it is missing, and otherwise sets the sound at once. The type (1, 2 or 3)
     * doubles as the permission request code, so onRequestPermissionsResult knows which sound to
     * set.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The platform reports the user declined once before, so an explanation is shown
                // first and the request is made only after OK.
                showAlertDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio87539.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    // Cancel falls through to the default branch and clears the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // Maps this activity's own codes to RingtoneManager types: 1 ringtone, 2 notification,
            // 3 alarm; any other code sets nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, accepting a saved file no
     * older than maxAge milliseconds; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent msgIntent = new Intent("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.action.LOAD", null, this,
                Radio87539_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87539_playlist.json");
        msgIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    // The track-info steps Radio87539TrackInfoCallback and TrackDialogRunnable call by name.
    void cancelTrackInfoRetriever() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    void createTrackInfoRetriever() {
        // A new retrieval starts the info dialog at the top instead of at a saved scroll offset.
        trackInfoScrollY = 0;
    }

    void refreshTrackInfo() {
        // The station's own track-info code has no step here.
    }

    /**
     * Result step of a track-info fetch. It can be reached from a task callback, so all UI work is
     * posted to the handler: the progress dialog 3 is removed, the dialog fields are filled, and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // The empty metadata is compared by reference, so only the shared empty
                    // instance counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a current song title the dialog title becomes the item title, a
                        // blank line, then the song; an empty song title leaves only the item
                        // title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : item.title;
                        // A status of 0 is shown as offline and any other value as online,
                        // followed by listener counts, peaks, maximum and bitrate, one per line.
                        shoutcast = getString(metadata.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so onPrepareDialog hides those rows for
                    // stream info.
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
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; back
     * or outside-touch goes to the cancel listener.
     */
    private void showAlertDialog(String message,
                                 DialogInterface.OnClickListener callback,
                                 DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playPressed) {
        // The pause button shows only when the caller reports playing and the service holds this
        // activity's list; in every other case the play button shows.
        boolean isThisTrack = playPressed && isPlayingCurrentPlaylist();
        // Buttons are looked up lazily because this can run before onCreate has cached them.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String badHtml) {
        // True for any non-null uri that differs from lastBadHtml; a null uri gives false, so
        // showTrackInfo is used with empty metadata instead of a stream fetch.
        boolean isnewBadUrl = badHtml != null && !badHtml.equals(lastBadHtml);
        return isnewBadUrl;
    }

    /**
     * Asks the user to allow system-settings writes; OK opens the platform screen for this package
     * with request code 50, which onActivityResult answers by retrying the stored request.
     */
    private void showWriteSettingsDialog(int ringtoneType, int position) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = position;
        showAlertDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send user to settings to enable permission.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track the service is
     * on. When the service's list differs from the old activity list, the new list must be the
     * same as the service's or nothing changes; the current index is taken from the service's
     * list, or looked up in the new list by item and then by uri when that index no longer points
     * at the service's current item.
     */
    private void updatePlaylistObservers(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is on an item now at row 4 of the new list;
                            // indexOf finds 4, or indexOfUri finds it when the item objects differ
                            // but the uri matches.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list is not applied, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show playing or paused
                // correctly before the service reports again.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio87539.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the player controls: -1 asks for the primary colour of the toolbar theme, any other
     * value is used as given. If the theme attribute is missing the previous primaryColor stays in
     * use.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarAttrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarAttrId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarAttrId != 0) {
            // The secondary colour defaults to the primary one and is only replaced when the
            // toolbar theme resolves.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarAttrId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, external storage, a playlist, a valid item, that it is not a live stream,
     * and telephony for ringtones, each failure shown as a long toast. Success starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; the
     * outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone on a device without telephony is refused; notification and alarm
                    // sounds are still allowed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio87539.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily so the updater and the receivers work before or after the views
     * are cached.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Starts a track from the list: the list's index is set first, then the service gets the list
     * and a PLAY intent with the position. Nothing starts when the adapter has no item at that
     * position or the service is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        // Determine which item this is so that the track title can be updated
        // before the service sets it.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position)
                : null;

        if (item != null && audioService != null) {
            // The service is given this list before the PLAY intent so the track index refers to
            // these rows.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropping the cached title view makes the next updateProgressDisplay read the
            // now-playing text from the service again.
            trackTitleView = null;

            // If the connection is gone, the same intent is used to bind, and onServiceConnected
            // refreshes the display when it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }

    }

    /**
     * Stores the text in statusText as well as showing it, so it survives recreation through the
     * instance state.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(newTitle);
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value, so callers must pass RingtoneManager constants, not this activity's 1-3 codes.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private static String getRadioEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the track resources through the playlist manager: an empty list with
     * this activity's settings is published first, then an EXPAND request names the resource
     * arrays and asks for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio87539_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio87539/radio_playlist_65";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager reads the list to expand from this static slot, so it must be set before the
        // intent is sent.
        Radio87539_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87539_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87539_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87539_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87539_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87539_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current list into the adapter, creating the adapter the first time, restores the
     * scroll position, and then runs any pending auto-play under the same start rule as
     * onServiceConnected.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio87539));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play needs both a list and a service; if either is missing the flags are kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no auto-play request the flag is left as it is, which is already false.
                if (!startPlaybackOnLoad) return;

                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * A preferences file shared by name, holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: a saved preference wins, then the activity's list, then the
     * service, then SEQUENTIAL. The stored string goes through valueOf, so it must be a
     * ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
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

    /**
     * Reads the activity-private preferences; without a saved index the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using row 0 when none is fully visible (-1), together
     * with the list's playback state and current track; commit writes synchronously before the
     * activity pauses.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * True whenever the service holds a list the same as this activity's, whatever the playback
     * state; the receivers and display updates use it to ignore other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 system-settings writes need no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // disables ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress by expanding the action view; without a menu item yet, the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start the animation once the menu item exists.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the stored request so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons, only when the service holds this
     * list. The title is fetched only when the cached title view is null, so playTrack clears it
     * to force a refresh.
     */
    private void updateProgressDisplay() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // The once-a-second updater is started only while playing; it stops itself
                    // when playback stops.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the list in the manager's static slot before sending SAVE, because the manager
     * saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.action.SAVE", null, this,
                Radio87539_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio87539_playlist.json");
        Radio87539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to both the activity's list and the service's list, which may be
     * separate objects, and stores it in the shared preferences so getPlaylistMode returns it next
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the shuffle indicator shows a toast.
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same as setShuffleMode for repeat, except the service is updated through setRepeatMode
     * rather than through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a click on a row that has left the adapter does
        // nothing.
        if (position < 0) return;

        playTrack(position);

        String eventName = getRadioEventName();
        String screenName = getActivityTitleForAnalytics();
        // The event and screen names computed above are not part of the logged event; only fixed
        // strings are sent.
        Analytics.logEvent("Radio", "Play", "Radio87539");
    }

    /**
     * The menu item id carries the row position and the group id carries the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for a real item; a null item gets a generic
                    // header and no info entry.
                    menu.add(6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }

                if (canSetNotificationSound) {
                    menu.add(2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarmSound) {
                    menu.add(3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Radio87539_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {return "Radio";}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        // Decides whether up-navigation can reach a parent, using the shared static checker.
        return Radio87539.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 comes from showWriteSettingsDialog. If the permission is now granted the
     * stored request continues through setRingtoneWithPermission, which still checks storage
     * access; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // WRITE_SETTINGS permission was just granted, so try setting the ringtone.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // WRITE_SETTINGS permission was not granted.  Nothing else to do.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and indicators. Play, pause and stop act only through a bound
     * service; previous and next fall back to moving the list's own index when the service is on
     * another list.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // The service is given this list before PLAY so the index refers to these
                    // rows; the index is the list's current one, or 0 with no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

                    startService(startIntent);

                    String eventName = getRadioEventName();
                    String screenName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87539");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // When the service is on this list it moves tracks itself; otherwise only the
                // highlighted row moves and no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode =
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? Playlist.ShuffleMode.SHUFFLE
                                : Playlist.ShuffleMode.SEQUENTIAL;
                int msgId = mode == Playlist.ShuffleMode.SHUFFLE
                        ? R.string.audio_shuffle_is_on
                        : R.string.audio_shuffle_is_off;
                setShuffleMode(mode, getString(msgId));

            } else if (id == R.id.indicator_repeat) {
                // nextMode first holds the current mode, null or no list counting as OFF, and the
                // switch then advances it: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF.
                Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                int msgId = -1;
                switch (nextMode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        msgId = R.string.repeating_current_song;
                        break;

                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        msgId = R.string.repeating_all_songs;
                        break;

                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        msgId = R.string.repeat_is_off;
                        break;
                }

                setRepeatMode(nextMode, getString(msgId));
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the row position and the group id picks the
     * action. Intents chosen in a case are started after the switch; groups not handled go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            boolean trackPlayEvent = false;
            Intent intent = null;

            int group = item.getGroupId();
            switch (group) {
                // Group 6 records the item and shows the progress dialog; onPrepareDialog for
                // dialog 3 then starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            gettingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 4 shares getNowPlayingText of the chosen row as plain text; errors are
                // shown as a long toast instead.
                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        int msg = -1;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String subject = getNowPlayingText(trackItem);
                                if (subject.length() == 0)
                                    subject = getString(R.string.listening_to,
                                            AppLabels.getAppName(this, themeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                msg = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msg = R.string.error_no_playlist;
                        }

                        if (msg != -1)
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;


                // RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION equal 1 and 2, matching the
                // groups added in onCreateItemContextMenu. Writing system settings is checked
                // first, then storage.
                case RingtoneManager.TYPE_RINGTONE:
                    if (canSetRingtone) {
                        // The WRITE_SETTINGS permission is required to set a ringtone on some devices.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RingtoneManager.TYPE_RINGTONE, position);
                        } else {
                            // WRITE_SETTINGS permission is not granted, so ask the user if they
                            // want to grant it.
                            showWriteSettingsDialog(RingtoneManager.TYPE_RINGTONE, position);
                        }
                    }
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    if (canSetNotificationSound) {
                        // The WRITE_SETTINGS permission is required to set a notification
                        // sound on some devices.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RingtoneManager.TYPE_NOTIFICATION, position);
                        } else {
                            // WRITE_SETTINGS permission is not granted, so ask the user if they
                            // want to grant it.
                            showWriteSettingsDialog(RingtoneManager.TYPE_NOTIFICATION, position);
                        }
                    }
                    break;

                // Group 3 is this activity's alarm code; setRingtoneWithPermission maps 3 to
                // RingtoneManager.TYPE_ALARM.
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            // WRITE_SETTINGS permission is not granted, so ask the user if they
                            // want to grant it.
                            showWriteSettingsDialog(3, position);
                        }
                    }
                    break;

                // Download-then-play for a downloadable, non-live track: a PLAY intent for
                // AudioService carries the position, player type, playlist id, manager prefix,
                // optional title and a pending LOAD intent, and is wrapped in a PendingIntent that
                // the download fires when done.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null &&
                                trackItem.isDownloadable() &&
                                !trackItem.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the play and load
                            // PendingIntents distinct; PendingIntents with the same code and
                            // matching intent would otherwise be treated as one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio87539_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio87539_PlaylistManager.buildLoadIntent(this,
                                    "Radio87539_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            PendingIntent contentIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    0);
                            if (contentIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent carries the same pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri,
                                            false,
                                            true,
                                            contentIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT",
                                            contentIntent);

                                    startService(downloadIntent);
                                }
                                trackPlayEvent = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 queues a download without auto-play; when the cache service is unbound,
                // the DOWNLOAD intent is started after the switch.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.requestDownload(trackItem.uri);
                            }
                        }
                    }
                    break;

                // Group 13 cancels a download and needs the cache service to be bound.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    trackPlayEvent = true;
                    break;

                // Groups 16 and 17 pause or stop only when the chosen row is the service's current
                // track on this list; for any other row nothing happens.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    }
                    break;

                // Group 18 rewinds: for the current track the service position is reset, and the
                // cached progress is set to 0 whenever the cache service is bound; the list is
                // redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isThisTrack =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        if (isThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);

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

                // Group 19 deletes the cached file, directly or by a DELETE intent to the cache
                // service.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                            } else {
                                audioCacheService.deleteFile(trackItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // One shared start for the intents chosen by groups 12, 16, 17 and 19.
            if (intent != null) startService(intent);

            if (trackPlayEvent) {
                String eventName = getRadioEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87539");
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, reads auto-play options
     * from the intent, and then either asks the playlist manager for the list or builds it from
     * resources. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87539_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 lets the inflated layout keep its own id, so later lookups by
            // R.id.music_controls find it.
            stub.setInflatedId(-1);
            View previousViews = stub.inflate();
            if (previousViews == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }

        boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) hadTrackInfo = true;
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
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play from the intent applies only on a fresh creation; after recreation the
            // service keeps its own state.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start not opened from the notification plays the first track once the list and
        // service are ready.
        startPlaybackOnLoad = savedInstanceState == null && !fromNotification;

        // Only one load or expansion runs at a time; if the manager is already busy, its pending
        // broadcast supplies the list.
        if (!Radio87539_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87539_track_types,
                    R.array.Radio87539_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A track-info dialog that was open or being fetched forces a max age of 0;
                // otherwise a saved list up to 86400000 ms (24 hours) old is accepted.
                loadPlaylist(showingTrackInfo || hadTrackInfo ? 0 : 86400000);
            } else {
                // Create the playlist from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio87539/radio_playlist_65";
                Playlist.PlaylistExpander resourceExpander = expander.
                        addTracks(this,
                                R.array.Radio87539_track_files,
                                R.array.Radio87539_track_titles,
                                R.array.Radio87539_track_descriptions,
                                R.array.Radio87539_track_types
                        );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // The list is built synchronously here, so updateTrackList can fill the adapter
                // immediately.
                playlist = resourceExpander.build();
                updateTrackList();
            }
        } else {
            // After recreation these flags come from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87539_track_types,
                        R.array.Radio87539_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio87539_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Makes the volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Show Ad_Content Ad
        AdManager.loadContentAd(Radio87539.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = (Display) ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog built around trackInfoView; dialog 3 is an indeterminate
     * progress dialog shown while information is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:    // TrackInfo
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes dialog 3, so
                // the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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

        MenuItem item;

        // The share item is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                int menuIconRes = R.drawable.ic_share_black_24dp;
                item.setIcon(menuIconRes);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a refresh requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show Ad_Content Ad
        AdManager.loadContentAd(Radio87539.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and clears the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion so restoreListPosition can put the
                // list back when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getRadioEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87539");
                processed = true;
                break;

            case R.id.share:
                String subject = "";
                // Subject from the service: its now-playing text, unless it is the no-track text,
                // plus the uri of a remote item; without a service track the list's current item
                // is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (subject.length() > 0) subject += " ";
                        subject += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    subject = getNowPlayingText(item1);
                }

                // An empty subject falls back to the listening-to text with the app name.
                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppLabels.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(intent);
                processed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The shuffle items leave processed false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    processed = true;
                }
                // Stop always counts as handled, even with no bound service.
                processed = true;
                break;

            default:
        }

        if (!processed)
            processed = super.onOptionsItemSelected(item);

        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position and playback state are saved on every pause, since the activity may be
        // killed after it.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding each heading, divider and text whose
     * value is empty. Dialog 3 starts the right fetch for the chosen item: stream info for a new
     * live-stream uri, asset tags for an asset, or remote tags for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;

        switch (id) {
            case 2:    // TrackInfo
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                        textView = (TextView) view;
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                        textView = (TextView) view;
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                        textView = (TextView) view;
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        textView = (TextView) view;
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        textView = (TextView) view;
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout would have no content height to
                                // scroll through.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live-stream uri that isNewBadHtml rejects skips the network fetch and
                        // shows the dialog with empty metadata.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackItem = item;

                            AudioItemCallback callback =
                                    new AudioItemCallback(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackItem = item;

                        Radio87539TrackInfoCallback callback = new Radio87539TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String name;
                                name = item.uri;
                                String folder;
                                // Asset names are relative to the list's folder when it has one,
                                // for example folder "a" and uri "b.mp3" open "a/b.mp3".
                                folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new TrackDialogRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item recorded an error runnable is posted instead of a fetch.
                    if (handler != null) handler.post(new Radio87539TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1, 2 and 3 are the ringtone codes passed by setRingtoneWithPermission; the
     * pending track index set then is used here. The pending request is cleared afterwards whether
     * or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's last status decides what to do: an EXPANDED status
        // expands again and a SAVED one reloads, accepting a file up to 86400000 ms old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio87539_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks a configuration change in progress; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Keys must match the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view so the dialog reopens at the same
                // place.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with its START action, binds the cache service and registers the audio,
     * ringtone and playlist receivers, then refreshes the display. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);

            // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
            // shares the list and runs any auto-play.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateProgressDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio87539_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears bindRequested so the next onStart binds again.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The refresh animation is stopped and its stored request cleared; a running expansion is
        // found again in onCreate.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int contrastingLightDark) {
        // A background of -1 means the toolbar swatch has no colour, and the controls keep theirs.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        // A contrasting colour of -1 makes applyThemeColor fall back to the toolbar theme.
        applyThemeColor(contrastingLightDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background task reconciling cache records with files and playback: it reads everything
     * through its activity field, fixes records whose files are missing or present, restarts
     * queued downloads and sets playing states, then redraws the list on the main thread if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87539 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist tempPlaylist = activity.playlist;
            if (tempPlaylist != null &&
                    activity.audioCacheService != null) {
                boolean isConnected = NetworkState.isConnected();
                boolean isUnmetered = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean hasCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside this list every item is compared with an empty item, so no row
                    // counts as current.
                    AudioItem currentItem = hasCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int len = activity.playlist.size();
                    // The loop checks isCancelled on every row so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked complete whose file is gone is marked
                                // incomplete.
                                if (cacheItem.complete) {
                                    boolean hasFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started again only when NetworkState allows
                                // downloads, and only for downloadable items that are not live
                                // streams.
                                if (isUnmetered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!hasCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (hasCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; continue skips rows that need no
                    // change so the changed flag stays false for them.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean hasFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setComplete(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            return (Boolean) changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        protected final void onPostExecute(Object ignored) {
            boolean changed = (Boolean) ignored;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Follows AudioService state broadcasts. Every broadcast is ignored unless the service holds
     * this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // The state string must be a PlaybackState constant name, since valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        // Playing refreshes the display, which also restarts the once-a-second
                        // updater.
                        updateProgressDisplay();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time, stops blinking and clears the
                        // title unless it already shows the no-track string.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused starts the blinker so the frozen time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) blinker.start();
                        break;

                    // Preparing shows the upcoming track's text and the pause button before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                }

                // Every state change redraws the list so the playing row follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // The elapsed time is updated either way; the seek bar only when it has been
                // found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Don't clobber the text if there's an error message being displayed.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // Empty or missing text shows the no-track string.
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // Error messages replace the title.
                String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }


    /**
     * Follows the playlist manager. A loaded or expanded list becomes the activity's list with
     * repeat OFF and the saved shuffle mode, the service is updated, and the view refreshed; a
     * list that could not be loaded is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's list is compared with the old activity list before the field is
                // replaced; a service with no list counts as the same.
                boolean savedIsSame = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    savedIsSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio87539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the new list before the adapter
                    // sees it.
                    updatePlaylistObservers(playlist);

                    // Update UI.
                    updateTrackList();

                    // Save the playlist immediately.
                    savePlaylist();

                    // Give the audio service the new playlist
                    if (savedIsSame) {
                        // savedIsSame can only be true when audioService was non-null, so this
                        // call has a service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressDisplay();

                    // A paused service on this list restarts the blinker for the new list.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean savedIsSame = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    savedIsSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio87539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistObservers(playlist);

                    // Update UI.
                    updateTrackList();

                    // Give the audio service the new playlist
                    if (savedIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything when the playlist has been saved.
            } else if ("com.mivorio.dev278432.app416902.Radio87539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status string must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING needs action, stopping the animation started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // Nothing to do here.
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
