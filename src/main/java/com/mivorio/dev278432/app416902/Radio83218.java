/*
 * Runs the station-list screen: it builds or requests a playlist, shows it in a RecyclerView, and
 * drives a bound playback service and a bound audio cache service. In onCreate the list is either
 * built at once from resource arrays or requested from Radio83218_PlaylistManager. The manager
 * answers by local broadcast, and PlaylistManagerReceiver installs the result and hands it to the
 * playback service. onStart binds both services and registers three local-broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters. Context-menu actions run the permission flow
 * for setting a sound, sharing, cache downloads and a track-info dialog that is filled by
 * background lookup tasks.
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
import android.support.v4.view.MenuItemCompat;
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
 * One object serves three roles: click listener for the transport buttons, and both item-click and
 * context-menu listener for PlaylistAdapter2. refreshPlaylistView passes `this` for all three when
 * it creates the adapter.
 */
public class Radio83218 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog API. showDialog and removeDialog use them, and
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Context-menu group id for the track-info entry. onCreateItemContextMenu adds it and
     * onContextItemSelected handles it, with the list position carried as the item id.
     */
    private static final int MENU_CATEGORY_TRACK_INFO = 6;
    /**
     * These three values do double duty. They are the type codes kept in pendingPermissionA and
     * the request codes given to requestPermissions, so onRequestPermissionsResult can tell the
     * sound type from the request code alone. onContextItemSelected passes the matching literals
     * 1, 2 and 3.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Sentinel meaning "no explicit colour". applyThemeColor then reads the toolbar theme, and
     * onToolbarSwatchReady leaves the controls background unchanged.
     */
    private static final int DefHintColor = -1;

    private static boolean initialLaunch = true;
    /**
     * A static field, so every instance of this activity shares one checker. isParentReachable is
     * its only use here.
     */
    private static MivorioActivity.ParentChecker appUtils = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected and onStop
     * leave the reference in place, so most uses check it for null before calling into the
     * service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards against binding the cache service twice. onStart binds only while this is false, and
     * onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache reconciliation, if any. onStop cancels it and drops the reference, so a task
     * never outlives the started state.
     */
    private SyncCacheTask syncCacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog's content. fillTrackInfo writes them, instance state
     * saves and restores them, and onPrepareDialog hides the heading, divider and text of any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to choose and start the lookup. It is saved as
     * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup in flight. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and resetTrackInfo clear it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item URI in isNewStatus. It is volatile because it can be read from threads
     * other than the main one, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start playing from track 0. onCreate sets it only for a fresh launch not
     * opened from a notification, and refreshPlaylistView or onServiceConnected clears it once
     * auto-play has been decided.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was wanted before the options menu existed.
     * onCreateOptionsMenu replays showRefreshAction when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen. Its OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy it can be the
     * very object the service holds, so index and state changes are then seen by both.
     */
    private Playlist playlist;
    private CacheListener cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resolved once in onCreate through AppLabels. It supplies the fallback share text when no
     * track text is available.
     */
    int appLabelId = -1;
    /**
     * Sound type (1, 2 or 3) and list position of a set-as-sound request that is waiting on a
     * permission. A value of -1 in either field means nothing is pending, and every path that ends
     * the flow resets both.
     */
    private int pendingPermissionA = -1;
    private int pendingPermissionB = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Used until the theme or the toolbar swatch supplies a colour. applyThemeColor keeps this
     * value if the toolbar theme cannot be resolved.
     */
    private int accentColor = 0xDFFFFFFF;
    private int textColorSecondary = 0xDFFFFFFF;
    /**
     * The two flags together prevent double binding. bindRequested covers the gap between
     * bindService and onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean playbackServiceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. As initialised here, only
     * sharing is enabled, and the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the blinking elapsed-time label. It flips on every tick of the blink runnable.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created while the activity is being constructed, so its posts run on the main thread.
     * Results from background lookups reach the dialogs through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * It takes priority over autoPlayPending, and -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference, so the result can be null. The
            // checks on audioService below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackServiceBound = true;
            // This runs before the two lists are reconciled, so it changes the controls only when
            // isPlaylistPlaying already finds the activity's list loaded in the service.
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty list that isSameAs ours, both sides share the
            // service's instance. If the service has no list or an empty one, ours is handed over.
            // If it holds a different non-empty list, that list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it holds the same list
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the launching intent wins over the generic
                // start-from-the-top request. As in refreshList, auto-play starts only when the
                // player is stopped, or paused on a different list. Both flags are cleared, so
                // auto-play happens at most once per launch.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on another station list, so sameList is false and
                // mayAutoPlay is true. Paused on this same list, mayAutoPlay is false and the
                // paused track is not replaced.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            playbackServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the instance is taken from its reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at the shared "audio_cache.dat" first. Then
            // mergeAndDelete is called with this activity's own cache file name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83218_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheHelper is dropped together with the binding.
            cacheHelper = null;
        }
    };

    // Blinking time text support
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates the label. Starting from progressBlinkOn false, the first tick
            // hides it and the second shows it again. stopBlinking forces it visible but leaves
            // the phase as it is.
            if (timeCurrentView != null) {
                if (progressBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * A polling loop that refreshes the position once a second. It re-posts itself only while the
     * service reports isPlaying, so a pause or stop ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time label is updated, and the next tick is posted
                // on that label instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With album
     * "B" but no artist it gives "Song (B, 1999)". For a remote item the URI is appended after a
     * space. With no title the text is just the URI. The text is finally formatted into
     * R.string.listening_to.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items always carry their URI, so a shared message includes the stream
                // address.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both values are stored before anything else, because the answer can arrive later in a dialog
     * or permission callback. If storage permission is missing, the user may first see a rationale
     * dialog. The request code is the type code, which onRequestPermissionsResult maps back. If
     * permission is already granted, the sound is set at once and the pending values are cleared.
     */
    private void handleRingtonePermission(int type, int position) {
        pendingPermissionA = type;
        pendingPermissionB = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This runs when the dialog button is pressed, so it reads
                                        // the stored pendingPermissionA rather than the method's
                                        // parameter.
                                        ActivityCompat.requestPermissions(Radio83218.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionA);
                                        break;
                                    default:
                                        pendingPermissionA = -1;
                                        pendingPermissionB = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate passes
     * 0 as the maximum age while a track-info dialog is showing or pending, and 86400000 ms (24
     * hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pm = new Intent("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.action.LOAD", null, this,
                Radio83218_PlaylistManager.class);
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83218_playlist.json");
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pm);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Lookup listeners may call this off the main thread. So it clears the lookup state right away
     * and posts the dialog work to mainHandler, which swaps the progress dialog for the info
     * dialog with a fresh scroll position.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title becomes the item title, two line separators and the current
     * song title. For example "Jazz" and "Tune" give "Jazz", a blank line, then "Tune". The
     * statistics block is the online/offline status, then the listener, peak, maximum and bitrate
     * lines. Artist, album and year are always set to "", so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String data;
        // StreamMetadata.empty() is compared by reference, so only that exact instance counts as
        // "no metadata".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
            data = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) + eol
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + eol
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            data = "";
        }
        trackInfoShoutcast = data;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to both the activity's list and the service's list, then stores the enum
     * name under PLAYLIST_MODE. getPlaybackMode reads that key first, so later builds and reloads
     * keep the choice. commit writes synchronously before the toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode through the service's setter and onto the local list, then stores its name
     * under REPEAT_MODE. The playlist-manager receiver resets repeat mode to OFF whenever it
     * installs a list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons. Callers tell them apart by `which`, so Cancel lands in
     * their default branch and clears the pending request, the same as dismissing the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when the service is playing this activity's list. Otherwise Play shows,
     * even if the service is busy with another list. Missing button views are looked up on demand.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Resolves the cache file through the bound cache service. The result is false when the
     * service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Any non-null status counts as new while lastBadHtml is null. In onPrepareDialog a false
     * result skips the network lookup and shows the dialog without stream statistics.
     */
    private boolean isNewStatus(String status) {
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * Used on API 23+ when the app cannot yet write system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the flow from the stored pending values.
     */
    private void showWriteSettingsDialog(int type, int position) {
        pendingPermissionA = type;
        pendingPermissionB = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent allowIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                allowIntent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(allowIntent, 50);
                                break;
                            default:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list equals the current playlist field, only the playback state is
        // copied. Otherwise the service's list must be the same list as newPlaylist, or the method
        // returns without handing anything over. The current index is the service's own index when
        // its item still matches the playing item. Otherwise the playing item is searched in
        // newPlaylist by identity and then by URI. Example: playing item X sits at index 5 in the
        // new list, so 5 becomes current.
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
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no list at all also receives newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a quick run of messages replaces its text instead of queueing
     * one toast per message.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The explicit colour, or the toolbar theme's primary colour when given -1, becomes
     * accentColor. If the theme cannot be resolved, the previous accentColor stays. It tints the
     * play, pause and stop icons and colours the title and time texts. textColorSecondary is
     * derived from the same theme.
     */
    private void applyThemeColor(int explicitColor) {
        if (explicitColor == DefHintColor) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                explicitColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = explicitColor;
            }
        } else {
            accentColor = explicitColor;
        }

        textColorSecondary = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in this order: mounted storage, a valid list position, not a live stream, and
     * a telephony-capable device for TYPE_RINGTONE. Only then is SetRingtoneService started with
     * the item, the list's folder and the type. Each failure shows a long toast instead.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * startService is called before any bind, so playback keeps running as a started service after
     * onStop unbinds. Clearing trackTitleView makes updatePlaybackUi fetch the new now-playing
     * text. If the service is not bound yet, binding is requested and onServiceConnected refreshes
     * the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the list. Without an adapter or item, or
        // without a service, nothing is started.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!playbackServiceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    private static String analyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The EXPAND request carries the resource array ids and the file name, and asks the manager to
     * save after expanding. The manager gets a fresh descriptor list, with path, stored shuffle
     * mode, repeat OFF and owner class, through the static setCurrentPlaylist before the service
     * starts. The refresh spinner then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void reloadPlaylist() {
        Intent pm = new Intent("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83218_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio83218/radio_playlist_42";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaybackMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio83218_PlaylistManager.setCurrentPlaylist(pe.build());
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83218_track_files);
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83218_track_titles);
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83218_track_descriptions);
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83218_track_types);
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83218_playlist.json");
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pm);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and only re-pointed at the new list afterwards. The
     * saved scroll position is then restored. Auto-play is decided here only if the service is
     * already bound. Otherwise both flags survive for onServiceConnected, which applies the same
     * stopped, or paused-on-another-list, rule.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83218));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request, the method returns here and leaves autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences name, shared by any code that opens the same name. scroll and player
        // state use the activity-private getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE name wins. Without it, the mode comes from the local list, then
     * from the service, then defaults to SEQUENTIAL. A stored string that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode retVal = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * Scrolls to the "listIndex" saved by saveScrollPosition, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which is
     * stored as 0. With a list present, its playback state name and current index are saved too.
     * onPause and the refresh menu item call this.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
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
     * Leaves the label visible when blinking stops, whatever phase the blink was in. Nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when this activity's list isSameAs the service's list, whether or not audio is
     * playing. Most controls and broadcast handlers use it to ignore service activity that belongs
     * to another list.
     */
    public boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a special grant from API 23 (Settings.System.canWrite).
        // Older versions always report true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager teleMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device
        // without telephony, such as a Wi-Fi-only tablet.
        return teleMan == null || teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this activity's list. The title is refreshed only when
     * trackTitleView has been cleared, as playTrack and onStop do. The progress loop is started
     * only while playing, and an inactive service shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int timeCode = audioService.getPosition();
                setTimeText(timeCode != -1 ? TimeFormatter.format(timeCode) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list goes to the manager through the static setCurrentPlaylist, and SAVE writes it to
     * the JSON file. PLAYLIST_SAVED needs no further action here.
     */
    private void savePlaylist() {
        Intent pm = new Intent("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.action.SAVE", null, this,
                Radio83218_PlaylistManager.class);
        pm.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83218_playlist.json");
        Radio83218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pm);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83218");
    }

    /**
     * Each entry uses its group id as the action code and its item id as the list position.
     * onContextItemSelected decodes the pair the same way. Positions outside the list add nothing,
     * and a missing item gets a generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83218_activity_title);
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
        return appUtils.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen resumes a pending request only if the grant
            // was given. Otherwise the pending values are cleared.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionA != -1 && pendingPermissionB != -1) {
                        handleRingtonePermission(pendingPermissionA, pendingPermissionB);
                    }
                } else {
                    pendingPermissionA = -1;
                    pendingPermissionB = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service at the list's current index, or 0 with no list. Prev and next go
     * through the service only while it holds this list. Otherwise they just move the local
     * current index and redraw the rows. Shuffle toggles against getPlaybackMode, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a null mode treated as OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83218");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        // isPlaylistPlaying has already confirmed audioService is non-null here.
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
                    break;
                }
                case R.id.next: {
                    if (isPlaylistPlaying()) {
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
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode playbackMode = getPlaybackMode();
                    if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position. A value of -1 means the entry was not added by
        // this screen, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    // Where settings are writable, the flow goes straight to the
                    // storage-permission check. Otherwise the user is first sent to grant
                    // write-settings access, and onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildTrackText(audioItem);
                            // Falls back to a "listening to" message naming the app when the track
                            // text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            }
            case MENU_CATEGORY_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item before showDialog is required, because onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Downloads the track and plays it when the download finishes. The play request is
            // wrapped in a PendingIntent for the cache service to fire. It carries the position,
            // the list id, the manager's action prefix, the title and a PendingIntent that reloads
            // the saved list. Each PendingIntent gets its own code from RequestCodes.next(), so it
            // is not merged with an earlier one that matches it.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist pl = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", pl.id);
                        }

                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83218_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", trackTitle);
                        }

                        Intent loadFunction = Radio83218_PlaylistManager.createLoadIntent(this, "Radio83218_playlist.json");
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadFunction, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // A null PendingIntent means playback cannot be scheduled, so the user
                        // sees an error instead.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Postpone auto-play until the audio cache service is started
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83218");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both group ids play the tapped position, exactly as an item click does.
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83218");

                break;
            }
            case 16: {
                // Pause, and stop below, act only on the track now current in this list while the
                // service holds this list. Other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 12: {
                // Queues a download without auto-play. When the cache service is not bound, it is
                // started with the DOWNLOAD action instead.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel needs a bound cache service, and without one nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the list in the service, the playback position is
                    // also reset, as well as the cached progress. Other tracks only have their
                    // cached progress set to 0. Rows are redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
            }
            case 19: {
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83218_activity_title);

        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            // The controls stub must be inflated before the buttons are looked up below. With
            // setInflatedId(-1), which is View.NO_ID, the inflated layout keeps its own root id.
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(-1);

            View loadedView = audioControlsStub.inflate();
            if (loadedView == null) {
                audioControlsStub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler. This value is dereferenced at once, and many
        // later methods assume it too.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending;
        // A lookup in progress when the activity was destroyed counts as a pending dialog, just
        // like an open one. That keeps the playlist load below from using the 24-hour maximum age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index and auto-play flag are honoured only on a fresh launch. After
            // recreation the current player state is left as it is, and a launch from a
            // notification does not start playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable list is loaded from its saved file, and a plain
        // list is built synchronously from the resource arrays and shown at once. If the manager
        // is busy, its broadcast will deliver the list. A fresh launch still works out whether the
        // list is expandable, and an expansion in progress shows the spinner.
        if (!Radio83218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83218_track_types, R.array.Radio83218_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio83218/radio_playlist_42";
                Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this, R.array.Radio83218_track_files,
                        R.array.Radio83218_track_titles, R.array.Radio83218_track_descriptions, R.array.Radio83218_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83218_track_types, R.array.Radio83218_track_files);
            }

            if (Radio83218_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            // The starting rotation is recorded in lastRotation.
            lastRotation = disp.getRotation();
        }

        // -1 is DefHintColor, so colours come from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running lookup and removes the
                // dialog, so the next request builds it again. This happens only while a lookup
                // task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, the share item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (shareActionVisible) {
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

        // refreshMenuItem is kept only while the refresh action is wanted. showRefreshAction and
        // hideRefreshAction work only through this reference.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup, and drops the service reference that onStop left in place.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Most cases return true. The shuffle cases return false, so the superclass still sees
        // those items after the mode changes.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                reloadPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83218");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, skipping the "no track" placeholder, and
                // adds the URI when the playing item is remote. Without an active service, it
                // builds the text from the list's current item. The app-label message is the last
                // fallback.
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, s);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so a later restoreScrollPosition returns to
        // the same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section shows when its text is non-empty and hides completely otherwise.
                // The title falls back to a "no title" string. The description section also
                // restores trackInfoScrollY, posted so it runs after the new text has been laid
                // out.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Picks the lookup by item kind. Live streams query stream metadata unless
                // isNewStatus rejects the URI. Bundled assets are opened from the list's folder.
                // Anything else is fetched by its URI. Every path ends in showTrackInfo, which
                // replaces the progress dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadListener2 l = new Radio83218MetadataListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(l);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener l = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(l);
                            trackInfoTask = task;
                            try {
                                String basename = item.uri;
                                String dirname = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3". A
                                // null or empty folder gives just "a.mp3".
                                String path = dirname != null && !"".equals(dirname) ? dirname + "/" + basename : basename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears, without
                                // stream statistics.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(l);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so removal of the progress
                    // dialog is posted to run after preparation returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type, and the position comes from pendingPermissionB. A
        // denied or empty result does nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. If the manager's status is EXPANDED the
        // list is expanded again, if SAVED it is loaded with the 24-hour maximum age, and any
        // other status leaves it alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio83218_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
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
        // Marks that the activity is being recreated with retained state. onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise the last known
        // trackInfoScrollY is left as it was and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

        // The playback service is bound through its START action, with bindRequested set first so
        // a second onStart before the connection arrives does not bind again. BIND_AUTO_CREATE
        // creates the service if needed.
        if (!playbackServiceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers go through LocalBroadcastManager, so they hear only broadcasts sent inside
        // this process. Each is registered only when its field is null, and onStop nulls the field
        // again.
        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter1.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter1.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter1.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter1);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter1);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter1.addAction("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter1.addAction("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter1.addAction("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter1.addAction("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter1);
            }
        }

        // The service may already be connected from an earlier start, so the controls are
        // refreshed right away.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only if it is expandable and the manager is not already saving or
        // expanding one.
        if (playlistExpandable && !Radio83218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncCacheTask != null) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }

        // bindRequested is cleared with the bound flag, so the next onStart binds again.
        if (playbackServiceBound) {
            unbindService(playbackConnection);
            playbackServiceBound = false;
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

        // The cached view references are dropped, so the next calls look them up again.
        // updatePlaybackUi refetches the title because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarMainColor, int toolbarSecondaryColor) {
        // Only a real swatch colour repaints the controls background. The secondary swatch colour
        // always goes to applyThemeColor, which treats -1 as "use the theme".
        if (toolbarMainColor != DefHintColor) {
            toolbarColor = toolbarMainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarSecondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Installs lists delivered by the playlist manager. A loaded or expanded list replaces the
     * current one, gets repeat OFF and the stored shuffle mode, and is reconciled with the
     * service. The view is then refreshed, which may trigger auto-play. A list that fails to load
     * is rebuilt through reloadPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean appliesToActive = false;
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list. It is true when the service has no list or holds the
                // list being refreshed.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    appliesToActive = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Preserve shuffle mode in case we're reloading playlist
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist fetched = Radio83218_PlaylistManager.getCurrentPlaylist();
                if (fetched != null) {
                    playlist = fetched;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is saved straight back through the manager. The
                    // expanded branch below skips this, because the EXPAND request already asks
                    // the manager to save after expanding.
                    savePlaylist();

                    if (appliesToActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the time label resumes blinking after
                    // the reload.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean appliesToActive = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    appliesToActive = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Preserve shuffle mode in case we're reloading playlist
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist fetched = Radio83218_PlaylistManager.getCurrentPlaylist();
                if (fetched != null) {
                    playlist = fetched;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (appliesToActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.Radio83218.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only a failed expansion matters here: it stops the refresh spinner. A status
                    // string that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(status)) {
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
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service holds this activity's list, so
            // another screen's playback never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button and resets the time. Stopped
                // resets progress and blanks the title unless it already reads "no track". Playing
                // refreshes the UI and restarts the progress loop. Paused starts the blinking
                // label. In every case all rows are redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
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
                    // A broadcast without a position extra counts as position 0, which shows
                    // "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String tracktitle = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. While the service is stopped, new text
                // blanks the title instead, unless the title already reads "no track".
                if (tracktitle == null || tracktitle.length() == 0) {
                    tracktitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    tracktitle = "";
                }
                setTrackTitle(tracktitle);
            } else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line. An error without a message leaves
                // the title unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    // Reconciles the cache service's item states with the playlist and the player
    final class SyncCacheTask extends AsyncTask<Object, Object, Object> {

        /**
         * The activity whose fields the task reads. It must be assigned before execute, because
         * doInBackground dereferences it directly.
         */
        Radio83218 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = radio.playlist;
            boolean changed = false;
            if (current != null && radio.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playlistMatch = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the lists differ, a placeholder item from AudioItem.empty() is used as
                    // the current item.
                    AudioItem currentItem = playlistMatch ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isInCache(cacheKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setComplete(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setComplete(cacheKey, true);
                                    } else {
                                        radio.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistMatch && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the current item is neither playing nor paused, its
                                    // cache state is left as it is.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setStatus(cacheKey, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run, and play states are
                    // not touched.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (radio.audioCacheService.isInCache(cacheKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.complete) {
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setComplete(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setComplete(cacheKey, true);
                                    } else {
                                        radio.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Reports whether any cache entry changed. The result becomes the Boolean that
            // onPostExecute reads.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task finished without cancellation and something
            // changed.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
