/*
 * An activity that shows a radio playlist, plays it through a bound AudioService and offers
 * per-track actions: ringtone and alarm sounds, sharing, cache downloads and a track info dialog.
 * onCreate either builds the playlist directly from resource arrays or asks
 * Radio83187_PlaylistManager to load or expand it. The manager's result comes back as a local
 * broadcast, and the receiver hands the playlist to the service. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes all of it and saves an expandable
 * playlist. Controls follow service broadcasts plus a one-second polling runnable. Sound requests
 * pass through write-settings and storage permission steps, carried between callbacks by
 * pendingRequestType and pendingTrackIndex.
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
 * The same instance is the click listener for the controls and, through refreshList, the
 * item-click and context-menu listener handed to PlaylistAdapter2. Row taps therefore land in
 * onItemClick, and row menus are built in onCreateItemContextMenu and handled in
 * onContextItemSelected.
 */
public class Radio83187 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentActivityChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Null until audioConnection reports a connection, and null again after onDestroy. Clicks and
     * broadcasts can arrive before binding completes, so nearly every method checks it before use.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time onCreateDialog builds dialog 2. onPrepareDialog fills its rows from
     * it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState while
     * the dialog shows and applied by a posted scrollTo when the dialog is prepared with a
     * description.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed dialog 2. They are written by showTrackInfo, by the
     * TrackInfoListener in onPrepareDialog or its asset-failure path, and by onCreate from the
     * saved bundle, so the dialog can be rebuilt after recreation. A null or empty value hides
     * that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info lookup is pending. onSaveInstanceState stores it under
     * "GettingTrackInfo", and onCreate treats a restored value as a request to show info.
     * onPrepareDialog for dialog 3 reads it to decide what to fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and each completion path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in hasChangedFrom; on a match, dialog 3 skips the stream
     * query and shows the item with empty metadata. Volatile, so a write made on another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager (load or expand) rather than being built in
     * place. It gates the save in onStop and the reload in onRestart, and it survives recreation
     * through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshList first finds both a playlist and a service consumes it and
     * clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu exists, or when the refresh entry was removed;
     * showRefreshSpinner uses that null to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before its menu item existed, so onCreateOptionsMenu
     * can expand it later. It is also kept in the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays; it is set whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it. onSaveInstanceState
     * captures the scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Can be replaced by the service's own instance in onServiceConnected or by the manager's
     * playlist in PlaylistManagerReceiver, so code should not hold on to an older reference.
     */
    private Playlist playlist;
    private CacheListener playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate fills it from AppLabels.getLabelId, and the share
     * fallbacks use it to look up the app name.
     */
    int themeIndex = -1;
    /**
     * Overwritten by applyToolbarTheme, which onCreate runs with -1 and onToolbarSwatchReady runs
     * again with the swatch colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These two move together, and -1 in both means no sound request is pending. They are set at
     * the start of the permission chain so the later callbacks know which track and type to act
     * on: dialog buttons, onActivityResult and onRequestPermissionsResult. Each end of the chain
     * resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested marks
     * a bind already issued, so onStart and playTrack do not bind again while a connection is
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row menu's sound entries. onCreateItemContextMenu adds an entry only when
     * its flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the row menu's share entry. shareActionAllowed decides in
     * onCreateOptionsMenu whether the toolbar share action is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables that lookup callbacks post to it
     * run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read
     * only on a fresh launch and set back to -1 once used.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bind to AudioService completes: it takes the service from the binder,
        // refreshes the controls, then reconciles playlists. If the service holds a non-empty
        // playlist that isSameAs ours, the activity adopts the service's instance so both share
        // index and state. If the service holds none or an empty one, ours is handed over. A
        // different non-empty playlist keeps playing. Pending auto-play runs last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes a reference whose get() can return null, which is why the steps
            // below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Receivers are unregistered while the activity is stopped, so a pause that happened
            // meanwhile produced no broadcast here. Blinking is therefore restarted when
            // reconnecting to a paused track of this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
                blinkRunner.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means index changes made here are seen by
                        // the service too. The adapter is rebound so rows draw from that same
                        // object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent wins over plain auto-play. Both flags are
                // cleared, and the method returns so that track 0 is not started as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag changes here; audioService still holds its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Binds the cache service, then makes two calls in this order: switchFile with the shared
        // "audio_cache.dat", then mergeAndDelete with this activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83187_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache connection also drops playlistLoader.
            playlistLoader = null;
        }
    };
    /**
     * Started whenever a paused track of this playlist is seen. It is stopped on Stopped, Playing
     * and Preparing broadcasts, where the time view is also forced visible so it is not left
     * hidden mid-blink.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run writes the position, or "0:00" when
     * getPosition returns -1, and reposts itself only if isPlaying is still true, so the loop ends
     * on its own when playback stops. updatePlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int trackPosition;
                // With a seek bar, the position goes to both the bar and the time text; the bar
                // receives -1 unchanged when there is no position.
                if (seekBar != null) {
                    trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio83187.this.progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar, the repost goes through currentTimeView instead.
                    trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio83187.this.progressRunnable, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)" using only the parts present, appends the
     * uri for remote items, and falls back to the bare uri when the title is empty. Example: title
     * "Morning", empty artist, album "Live" and year "2001" give "Morning (Live, 2001)"; as a
     * remote item with uri u, it gives "Morning (Live, 2001) u". Every path goes through
     * R.string.listening_to, so a null item still yields formatted text with an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String fullTitle = title + " (";
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle += album;
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle += year;
                    }
                    fullTitle += ")";
                    title = fullTitle;
                }

                // Remote items get their uri appended, so shared text carries the stream link;
                // local items do not.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                label = title;
            } else {
                // Without a title, only a non-empty uri is used, and no parenthesised metadata is
                // added even if artist or album exist.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * The step after write-settings is available. It records the request, then either asks for
     * storage permission or, when that is already granted, sets the sound at once. The menu group
     * number (1, 2 or 3) doubles as the permission request code, and onRequestPermissionsResult
     * maps it back the same way as the switch below.
     */
    private void ensureStoragePermissionThenSet(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int option) {
                        switch (option) {
                            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
                            // Negative, any other button and cancel all drop the pending request.
                            case -2:
                                Radio83187.this.pendingRequestType = -1;
                                Radio83187.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The stored type is reused as the request code, so the result
                                // callback can tell ringtone, notification and alarm requests
                                // apart.
                                ActivityCompat.requestPermissions(Radio83187.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio83187.this.pendingRequestType);
                                break;
                            default:
                                Radio83187.this.pendingRequestType = -1;
                                Radio83187.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio83187.this.pendingRequestType = -1;
                        Radio83187.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the request goes out directly and the pending fields stay
            // for onRequestPermissionsResult, which clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Menu group 3 maps to type 4, which getRingtoneTypeLabel names the alarm sound; type 3
        // itself is rejected there. Example: an alarm choice arrives as 3 and calls
        // setAsRingtone(index, 4).
        switch (ringtoneType) {
            case 1:
                setAsRingtone(itemIndex, 1);
                break;
            case 2:
                setAsRingtone(itemIndex, 2);
                break;
            case 3:
                setAsRingtone(itemIndex, 4);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Sends the manager a LOAD request for the saved JSON file, with maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. Its result broadcasts are handled in PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to expansion from resources.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.action.LOAD", null, this, Radio83187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83187_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream. It can be reached from a lookup callback, so the
     * dialog work is posted to handler and runs on the UI thread. Task and item are cleared first,
     * so cancelling the progress dialog finds nothing to cancel. Dialog 3 is removed before dialog
     * 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Radio83187.this.removeDialog(3);
                    // This is a reference comparison, so only null or the shared empty() instance
                    // takes the plain branch. Any other metadata object, even one holding no data,
                    // gets the status block.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Radio83187.this.trackInfoTitle = item.title;
                        Radio83187.this.trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // With item title "City FM" and song title "News", the title reads "City
                        // FM", a blank line, then "News". An empty song title leaves just the item
                        // title.
                        Radio83187.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status (non-zero metadata.status is online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        Radio83187.this.trackInfoShoutcast = Radio83187.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + Radio83187.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + sep + Radio83187.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + sep + Radio83187.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + sep + Radio83187.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    // Stream info carries no tag data, so these fields are blanked, which makes
                    // onPrepareDialog hide the artist, album and year rows.
                    Radio83187.this.trackInfoArtist = "";
                    Radio83187.this.trackInfoAlbum = "";
                    Radio83187.this.trackInfoYear = "";
                    Radio83187.this.trackInfoDescription = item.description;
                    Radio83187.this.trackInfoScrollY = 0;
                    Radio83187.this.showingTrackInfo = true;
                    // onPrepareDialog for code 2 reads the fields assigned above, so they must be
                    // set before showDialog.
                    Radio83187.this.showDialog(2);
                    Radio83187.this.hasChangedFrom(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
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
     * One listener serves both buttons and tells them apart by the which code; the cancel listener
     * covers back press and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isActive) {
        // Pause is shown and play hidden only while isActive is true and the service holds this
        // playlist; otherwise the reverse.
        boolean pinned = isActive && isPlayingThisPlaylist();
        // The button is looked up once and cached in its field; a layout without it is simply
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pinned) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pinned) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise the service
     * maps the name to a path, and the file's existence decides.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null argument. True whenever the string differs from lastBadHtml, including when
     * lastBadHtml is null.
     */
    private boolean hasChangedFrom(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. It records the request, explains it in a dialog and, on
     * OK, opens the system write-settings screen for this package with request code 50.
     * onActivityResult picks up code 50 and continues with the storage step if the permission is
     * now held.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int option) {
                switch (option) {
                    case -2:
                        Radio83187.this.pendingRequestType = -1;
                        Radio83187.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                        Radio83187.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio83187.this.pendingRequestType = -1;
                        Radio83187.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                Radio83187.this.pendingRequestType = -1;
                Radio83187.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded one and hands it to the service.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens unless both the service and the loaded playlist exist.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // In both callers the field has already been set to loaded. If the service's
                // playlist is neither isEqualTo the field nor isSameAs loaded, the service is on
                // another playlist and is left untouched. When isEqualTo holds, the index matching
                // is skipped and only the state copy and hand-over below run.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The current index is carried over so the loaded copy points at the track the
                    // service is playing. The service playlist's own index is trusted only if its
                    // item matches the service's current item; otherwise the item is searched in
                    // loaded, first as an item, then by uri. Example: the service plays a track at
                    // index 4 that sits at 2 in the loaded list; indexOf returns 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = loaded.indexOf(serviceItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves loaded's own current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state. The loaded list then replaces the service's
                // playlist, including when the service had none.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode to both the activity's and the service's playlist, which can be separate
     * objects. It persists the enum name under PLAYLIST_MODE, where getPlaylistMode and later
     * playlist builds read it. commit writes synchronously. A null or empty announcement shows no
     * toast; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcementText) {
        Playlist svcPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcementText != null && announcementText.length() > 0) {
            showToast(announcementText);
        }
    }

    /**
     * Goes through the service's setRepeatMode, updates the activity's playlist and persists the
     * enum name under REPEAT_MODE. The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers reset repeat
     * to OFF on each new playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcementText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcementText != null && announcementText.length() > 0) {
            showToast(announcementText);
        }
    }

    /**
     * The time view is looked up on first use and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * One Toast is reused, so repeated announcements replace each other.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A primary of -1 means no swatch colour. The toolbar theme's primary is then used, or the
     * previous primaryColor is kept when the theme attribute resolves to 0. The secondary colour
     * starts equal to the primary and is replaced from the theme when one is found. Only
     * primaryColor is applied below: it tints the play, pause and stop icons with SRC_IN and
     * colours the title and time text.
     */
    private void applyToolbarTheme(int primary) {
        int theme;

        if (primary == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;

        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType is 1, 2 or 4. The checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and for type 1 a cellular radio. Each failure shows
     * a long toast. On success, SetRingtoneService is started with the
     * item, folder and type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        boolean hasStorage = isExternalStorageMounted();
        AudioItem item;

        if (hasStorage) {
            if (playlist != null) {
                // An out-of-range index yields null here, leading to the could-not-get-item toast
                // rather than an exception.
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the last title even when the view is missing; the saved-state bundle and
     * the Stopped checks in AudioServiceReceiver read it.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends a play intent
     * with the index. Nothing is sent when the adapter has no item at that index or the service
     * reference is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, because it sets the title only while this field is null.
            trackTitleView = null;
            // When not bound, the play intent itself is used to bind. onServiceConnected then
            // refreshes the controls, so the method returns here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Accepts only 1, 2 and 4; 3 and any other value throw IllegalArgumentException, which is why
     * callers turn menu group 3 into 4 first.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event", built at run time.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays. A playlist skeleton with path, stored shuffle
     * mode and repeat OFF is placed in the manager via setCurrentPlaylist. An EXPAND request then
     * carries the resource array ids and asks the manager to save afterwards. The reply arrives as
     * PLAYLIST_EXPANDED, whose handler hides the spinner shown here. Unlike the direct build in
     * onCreate, addTracks is not called; the array ids go in the intent instead.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83187_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83187/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio83187_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83187_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83187_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83187_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83187_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83187_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved row. It also consumes any pending auto-play once both playlist and service
     * exist.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83187));
            } else {
                PlaylistAdapter2 adapter = (PlaylistAdapter2) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                boolean set;
                if (autoPlayTrack >= 0) {
                    set = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so play starts when the service is active, or when
                    // it is paused on a different playlist. Example: a service paused on this same
                    // playlist gives false there, and the paused track is not replaced.
                    if (audioService.isActive() || audioService.isPaused() && !set) {
                        playTrack(autoPlayTrack);
                    }
                    // The launch track is dropped even when the condition above declined to play
                    // it.
                    autoPlayTrack = -1;
                } else {
                    // Without a launch track, plain auto-play starts track 0 under the same
                    // condition. The early return happens only when the flag is already false.
                    if (!autoPlayOnStart) {
                        return;
                    }
                    set = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isActive() || audioService.isPaused() && !set) {
                        playTrack(0);
                    }
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * This is a separate file from getPreferences(MODE_PRIVATE). Shuffle and repeat modes live here, while
     * list position and player state live in the activity's own preferences.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; Enum.valueOf throws IllegalArgumentException if the stored name is
     * not a constant. Without a saved value, the playlist's mode is used, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPreferences2();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            value = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Defaults to the top row when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. Player state and current track go into the same
     * activity-private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * The service can be playing a different playlist, so playback UI and broadcasts apply only
     * when isSameAs holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions grant the permission at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a radio. PHONE_TYPE_NONE
        // means none, and type 1 sounds are then refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the spinner is deferred: startProgressWhenReady becomes true
     * and onCreateOptionsMenu expands it. Example: onCreate runs before the menu exists, so
     * calling this while the manager is loading sets the flag.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Also clears a deferred request, so a later menu creation does not show a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. With a track, it writes the title (only if
     * the title cache was cleared) and the time, and starts the one-second progress loop while
     * playing. Without a track, the time reads 0:00. Play and pause follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            int trackPosition;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                trackPosition = audioService.getPosition();
                if (trackPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager takes the playlist from its static slot, so the slot is set before the SAVE
     * intent, which names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.action.SAVE", null, this, Radio83187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83187_playlist.json");
        Radio83187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
            // Logs a fixed category, action and label.
            Analytics.logEvent("Radio", "Play", "Radio83187");
        }
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info), and its item id carries the row index, which onContextItemSelected decodes. Nothing
     * is added for an invalid index. The ringtone entry also needs a cellular radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 comes back from the write-settings screen opened in requestWriteSettingsPermission.
     * The result code is not used; the permission is checked again. If it is granted the chain
     * moves on to the storage step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83187_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control bar and indicator taps; ids not listed do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, so playback applies to it. It
                    // starts at the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83187");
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
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // the playlist's own current index moves and the list is redrawn so the
                // highlighted row follows; no playback starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current state comes from getPlaylistMode, so a stored preference outranks
                // the playlist field when deciding which way to toggle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. No playlist or a
                // null mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id carries the row index and the group id selects the action; an id of -1 or an
     * unknown group goes to the base class. Each handled group returns true, even when its flag or
     * a null check stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            AudioItem audioItem;
            boolean allowed = false;
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups check write-settings first. If it is held, the chain continues
                    // with storage permission; otherwise the user is sent to the system screen and
                    // onActivityResult resumes the chain.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share sends a plain-text SEND intent with buildTrackLabel's text, falling
                    // back to the app name when that text is empty.
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                allowed = true;
                            }

                            if (allowed) {
                                String text = buildTrackLabel(audioItem);
                                String shareText = text;
                                if (text.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppLabels.getAppName(this, themeIndex));
                                }
                                Intent share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", shareText);
                                intent = share;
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
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            // The item must be stored before showDialog(3): onPrepareDialog reads
                            // trackInfoItem to start the lookup, and removes the dialog when it is
                            // null.
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play, only for downloadable, non-live items. A play
                // PendingIntent for AudioService carries the index, player type, playlist id, the
                // manager's PLAYLIST_MANAGER_PREFIX value, the title and a nested PendingIntent
                // that reloads the playlist file. Extras are not part of PendingIntent matching,
                // so each one gets a fresh code from RequestCodes.next to keep one track's intent
                // from being reused for another.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83187_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio83187_PlaylistManager.createLoadIntent(this, "Radio83187_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // With the cache service bound, download is called directly with
                                // the PendingIntent. Otherwise a DOWNLOAD intent starts the cache
                                // service with AUTOPLAY true and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, service);
                                } else {
                                    intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", service);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio83187");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: requested through the bound service, or through a DOWNLOAD intent
                // with AUTOPLAY false when unbound.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent path here.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio83187");
                    break;
                case 16:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets saved progress. For the playing row, the service position is reset too.
                // For other rows only the cache progress is reset, and only with a bound cache
                // service. The list is redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the download through the bound service, or through a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83187_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout root.
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // relaying itself out on each notify.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppLabels.getLabelId(this);
        }
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // The key spelling must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was pending at save time counts as showing info, which later selects a
            // zero max age for the playlist load.
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is pushed back to the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent autoPlayIntent = this.getIntent();
        boolean fromNotification = false;
        if (autoPlayIntent != null) {
            // The launch track applies only on a fresh start, so recreation, for example after
            // rotation, does not replay it.
            autoPlayTrack = savedInstanceState == null ? autoPlayIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = autoPlayIntent.getBooleanExtra("fromNotification", false);
        }

        // Launches flagged by the fromNotification extra and recreated instances do not auto-play.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // With the manager idle and an expandable playlist, a saved copy is requested with a
        // one-day max age (86400000 ms is 24 x 60 x 60 x 1000), or 0 when info is showing or
        // pending. Otherwise the playlist is built in place from the resource arrays, with stored
        // shuffle and repeat OFF, and shown at once.
        if (!Radio83187_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83187_track_types, R.array.Radio83187_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83187/radio_playlist_6";
                expander = expander.addTracks(this, R.array.Radio83187_track_files, R.array.Radio83187_track_titles, R.array.Radio83187_track_descriptions, R.array.Radio83187_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy. A fresh start recomputes the flags, while a recreated
            // instance keeps the restored ones. The spinner is shown meanwhile.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83187_track_types, R.array.Radio83187_track_files);
            }

            if (Radio83187_PlaylistManager.isLoading(this)) {
                showRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this activity is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Code 2 is the track info dialog and code 3 the indeterminate progress dialog shown during a
     * lookup. Case 3 falls through to default, which returns the progress dialog; any other code
     * goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogCode) {
        ProgressDialog dialog = null;
        switch (dialogCode) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both dismissal paths clear showingTrackInfo, so a later save
                                // does not read scroll from a closed dialog.
                                Radio83187.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio83187.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one. Nothing happens if no task
                // is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Radio83187.this.trackInfoTask != null) {
                            Radio83187.this.trackInfoTask.cancel(true);
                            Radio83187.this.trackInfoTask = null;
                            Radio83187.this.trackInfoItem = null;
                            Radio83187.this.removeDialog(3);
                        }

                    }
                });
            default:
                return dialog != null ? dialog : super.onCreateDialog(dialogCode);

        }
    }

    /**
     * The toolbar share action is pinned when allowed and removed otherwise. The refresh entry is
     * kept only when needRefreshAction is set, and a spinner requested earlier is shown now that
     * its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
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
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a lookup that is still running so its result is not delivered to a destroyed
     * activity, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle entries leave handled false, so the base class also sees them. Repeat entries count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int optionId = item.getItemId();
        boolean handled = false;
        switch (optionId) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before reloading, so refreshList can scroll back
                // once PLAYLIST_EXPANDED arrives.
                saveListState();
                loadPlaylistFromResources();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83187");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // If the service has a track, the text uses its now-playing text, unless that is
                // the no_track placeholder, plus the uri for a remote item. Otherwise it comes
                // from the playlist's current item via buildTrackLabel, and with no text at all,
                // from the app name. Example: a remote stream with now-playing "Jazz Hour" and uri
                // u gives the listening_to text for "Jazz Hour", a space, then u.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                String textCopy = text;
                if (text.length() == 0) {
                    textCopy = getString(R.string.listening_to, AppLabels.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", textCopy);
                startActivity(shareIntent);
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and player state are saved on every pause, so restoreListPosition can return
     * to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For code 2, it copies the trackInfo fields into the dialog's views. For code 3, it starts
     * the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogCode, Dialog dialog) {
        super.onPrepareDialog(dialogCode, dialog);
        if (dialogCode == 2) {
            // When the dialog is prepared while not marked as showing, its views keep their
            // previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.mivorio.dev278432.app416902.R.string.track_has_no_title));
                }

                View artistHeadingView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.artist_text);
                // Artist, album, year, stream info and description all follow one rule: a
                // non-empty value shows heading, divider and text, otherwise all three are GONE.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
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

                View albumHeadingView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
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

                View yearHeadingView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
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

                View scHeadingView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_heading);
                View scLineView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_line);
                TextView scTextView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (scLineView != null) {
                        scLineView.setVisibility(View.VISIBLE);
                    }

                    if (scTextView != null) {
                        scTextView.setText(this.trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.GONE);
                    }

                    if (scLineView != null) {
                        scLineView.setVisibility(View.GONE);
                    }

                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                }

                View descHeadingView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_heading);
                View descLineView = this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_line);
                TextView descTextView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }

                    if (descTextView != null) {
                        descTextView.setText(this.trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's views are laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev278432.app416902.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }

                        // The scroll offset is restored only when a description is shown, since
                        // only that path posts the scroll.
                        return;
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }

                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }

                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }

                    return;
                }

            }

            return;
        } else {
            if (dialogCode == 3) {
                // The lookup depends on the item type. Live streams use StreamInfoTask with
                // Radio83187MetadataListener, assets are read from the APK with AssetInfoTask, and
                // other items go to RemoteInfoTask. Asset and remote lookups finish in the
                // listener below, which removes dialog 3 and shows dialog 2.
                final AudioItem pendingItem = trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml is shown straight away with empty
                        // metadata instead of being queried.
                        if (this.hasChangedFrom(pendingItem.uri)) {
                            this.trackInfoItem = pendingItem;
                            StreamInfoTask.DownloadListener2 listener = new Radio83187MetadataListener(this, pendingItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            this.showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = pendingItem;
                        TrackInfoListener listener2 = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null info leaves every tag null, and the title then falls back
                                // to the item's own title.
                                final String title = info != null ? info.title : null;
                                final String album = info != null ? info.album : null;
                                final String artist = info != null ? info.artist : null;
                                final String year = info != null ? info.year : null;
                                Radio83187.this.trackInfoTask = null;
                                Radio83187.this.trackInfoItem = null;
                                // Task and item are cleared before anything else, so a later save
                                // does not store the finished lookup as pending.
                                Radio83187.this.removeDialog(3);
                                Radio83187.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                Radio83187.this.trackInfoAlbum = album;
                                Radio83187.this.trackInfoArtist = artist;
                                Radio83187.this.trackInfoYear = year;
                                Radio83187.this.trackInfoShoutcast = "";
                                Radio83187.this.trackInfoDescription = pendingItem.description;
                                Radio83187.this.trackInfoScrollY = 0;
                                Radio83187.this.showingTrackInfo = true;
                                Radio83187.this.showDialog(2);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task2 = new AssetInfoTask(listener2);
                            this.trackInfoTask = task2;

                            try {
                                String assetPath = pendingItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // A set playlist folder is put in front of the asset path: folder
                                // "f" and uri "t.mp3" open "f/t.mp3". A null or empty folder opens
                                // the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetPath);
                                task2.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio83187.this.removeDialog(3);
                                            Radio83187.this.trackInfoTitle = pendingItem.title;
                                            Radio83187.this.trackInfoAlbum = "";
                                            Radio83187.this.trackInfoArtist = "";
                                            Radio83187.this.trackInfoYear = "";
                                            Radio83187.this.trackInfoShoutcast = "";
                                            Radio83187.this.trackInfoDescription = pendingItem.description;
                                            Radio83187.this.trackInfoScrollY = 0;
                                            Radio83187.this.showingTrackInfo = true;
                                            Radio83187.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task3 = new RemoteInfoTask(listener2);
                            this.trackInfoTask = task3;
                            task3.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no item there is nothing to look up. The removal is posted, so it runs
                    // after the current prepare call returns.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio83187.this.removeDialog(3);
                        }
                    });
                }
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermissionThenSet, and 3 becomes type 4. An
     * empty grant array, as when the request is interrupted, counts as denied. The pending fields
     * are cleared on every outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from the background, an expandable playlist is refreshed
     * according to the manager's status. EXPANDED redoes the expansion, SAVED reloads a copy up to
     * one day old, and other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83187_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is stored only when non-null, so onCreate's getParcelable yields null
     * otherwise. The scroll offset is read live from the dialog only while it shows; otherwise the
     * key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

    /**
     * Binds the audio service with a START intent unless it is bound or already binding. Flag 1 is
     * BIND_AUTO_CREATE, so the service is created if it is not running. The cache service is bound
     * while cacheBound is false. Each receiver is registered when its field is null; onStop
     * unregisters and nulls them, so each onStart registers fresh ones.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioConnection, 1);
        }
        if (!cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls from the service reference already held; after a fresh bind,
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is mid-save or mid-expansion. It then
     * cancels the sync task, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio83187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Clearing trackTitleView also makes the next updatePlaybackUi rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A low of -1 means no colour, and the control bar background is left alone. high is passed
     * on, where -1 again means the theme colours are used.
     */
    @Override
    protected void onToolbarSwatchReady(int low, int high) {
        if (low != -1) {
            toolbarColor = low;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(high);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Off the UI thread, reconciles each playlist item's cache record with the files on disk and
     * with live playback, and reports whether any record changed. The activity field must be set
     * before execute, because doInBackground reads through it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83187 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.audioCacheService != null) {
                // wifi comes from NetworkState.isAvailable and online from isConnected. A complete
                // download stays complete only while wifi is true and its file exists.
                boolean wifi = NetworkState.isAvailable();
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // isCurrent tells whether the service holds this playlist. If it does not,
                    // curTrack is AudioItem.empty(), and the status block at the end is skipped
                    // because it also requires isCurrent.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentTrack = track.isSameAs(curTrack);

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked complete is downgraded when its file is gone or
                                // wifi is false. A DOWNLOADED but incomplete record is marked
                                // complete when both hold, and reset to NONE otherwise. Example: a
                                // complete record whose file was deleted gets setComplete(false),
                                // and changed becomes true.
                                if (cacheItem.complete) {
                                    if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is requested again while online, but only for
                                // downloadable, non-live tracks.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !currentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // leaves the record and changed as they are.
                            if (isCurrent && currentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the completeness rules apply; continue skips records
                    // that need no update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a task that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist; broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                int position;
                String extra;
                String text;
                if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for null
                    // or unknown text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                    switch(state) {
                        // Stopped resets the bar and time, shows play, stops blinking with the
                        // time made visible, and clears the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes everything, which also restarts the one-second
                        // progress loop.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                            break;
                        // Preparing shows the new title and the pause button at once, with the
                        // position reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // Rows draw per-track state, so the whole list is redrawn on every state
                    // change.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra reads as 0.
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. While the service is stopped and
                    // the current title is not no_track, the title is cleared instead. Example:
                    // stopped, statusText "Song", extra "Station" gives an empty title; with
                    // statusText equal to no_track, "Station" is shown.
                    extra = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                    if (extra != null && extra.length() != 0) {
                        text = extra;
                        if (audioService != null) {
                            text = extra;
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                text = extra;
                                if (statusText != null) {
                                    text = extra;
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is excluded; an ERROR message, when present, replaces the
                    // title.
                    extra = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        setTrackTitle(extra);
                    }
                }

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // sameAsCurrent is computed before the field is replaced, so it compares the service's
            // playlist with the old one. The loaded playlist then gets repeat OFF and the stored
            // shuffle mode, is synced with the service, shown and saved back. It is handed to the
            // service if the service had no playlist or had the old one.
            if ("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loaded = Radio83187_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sameAsCurrent) {
                        // sameAsCurrent can be true only with a non-null service, which makes this
                        // dereference sound.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Starts blinking if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is expanded from the resource
                // arrays instead.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors LOADED without the save, since the expand request already asked
                // the manager to save afterwards, and it also hides the refresh spinner.
                boolean sameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loaded = Radio83187_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if (!"com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev278432.app416902.Radio83187.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Both actions are received, but neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
