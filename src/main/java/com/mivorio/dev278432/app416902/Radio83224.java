/*
 * Shows a list of radio tracks, plays them through a bound AudioService, and drives downloads and
 * cache state through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by the Radio83224_PlaylistManager service, whose
 * local broadcasts replace `playlist` and hand it to the audio service. Local broadcasts from the
 * audio service update the controls, seek bar, time text and title, but only while the service
 * holds this activity's playlist (isPlaylistPlaying). Context-menu actions can show track info
 * (progress dialog 3 runs a lookup, then details dialog 2), share a track, download it, or set it
 * as a ringtone, notification or alarm sound through a permission chain kept in
 * pendingType/pendingIndex. Service bindings and receivers are set up in onStart and released in
 * onStop, so all service-driven UI work happens between those two calls.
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
import android.media.MediaMetadataRetriever;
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

public class Radio83224 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener  {

    private static boolean firstLaunch = true;
    /**
     * Last text passed to setTrackTitle. It is saved and restored under "StatusText". The Stopped
     * state compares it with the no-track string to decide whether the title is cleared.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected, and set to null in onDestroy.
     * Every direct use is guarded by a null check or by isPlaylistPlaying, which checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onStop or a disconnect. onStart binds
     * again only while it is false.
     */
    private boolean cacheConnected;
    /**
     * While this is null, the download and delete menu actions fall back to startService intents
     * that carry the track URI.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Its `activity` field must be set before it runs, because
     * doInBackground dereferences it without a check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2. It is inflated once, when the dialog is created. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is reapplied by a posted scrollTo
     * each time dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the text of dialog 2. An empty or null value hides that section's
     * heading, divider and text. All of them survive recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is non-null from the menu choice until the lookup
     * callback or a cancel. It is saved as a parcelable, so onCreate can tell that a lookup was in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and set to null when its callback fires.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live-stream URI. A metadata fetch starts only when the URI
     * differs. It is cleared when a fetch returns real metadata, and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need the playlist manager.
     * Then the playlist is loaded, expanded and saved through that service, and onRestart and
     * onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It makes track 0 start
     * once both the service and the playlist are ready. It is cleared after one attempt.
     */
    private boolean autoStartPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu is built or when refreshNeeded
     * removed the item. startRefreshAnimation then falls back to progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested while no menu item existed.
     * onCreateOptionsMenu starts it once the item is found. It is also saved in instance state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist comes from the
     * manager.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is open. It is cleared by the dialog's OK and cancel handlers. onCreate
     * uses it to load the playlist with no maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After a service connection it may be the same object as the
     * service's playlist, so changes to its index or modes affect playback directly.
     */
    private Playlist playlist;
    private CacheListener connectionHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Label id from AppLabels. It gives the share text fallback when a track yields no
     * description.
     */
    int themeIndex;
    /**
     * Kind of sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It also serves as the runtime-permission request code, so onRequestPermissionsResult can map
     * the answer back.
     */
    private int pendingType;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. It is cleared together with
     * pendingType whenever a request completes or is refused.
     */
    private int pendingIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * A single reused Toast. showToast changes its text, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for the play, pause and stop buttons, the title and the time text. It keeps its
     * constructor value until applyToolbarColor runs.
     */
    private int primaryColor;
    /**
     * Derived from primaryColor by ThemeUtils.getSecondaryColor when a toolbar theme exists.
     * Otherwise it equals primaryColor.
     */
    private int accentColor;
    /**
     * Vibrant swatch color used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindingStarted is set when
     * bindService is called. Together they stop onStart and playTrack from binding twice before
     * the connection arrives. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindingStarted;
    /**
     * These flags decide which context-menu entries are added and which menu groups act. They are
     * private and only the constructor sets them, so the ringtone, notification and alarm entries
     * stay off and share stays on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    /**
     * The three receivers are registered with the local broadcast manager in onStart while null.
     * They are unregistered and nulled in onStop, so each start registers them once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility value the blink runnable applies on its next tick, before flipping it.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity. Runnables posted from lookup callbacks run there.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It takes precedence over
     * autoStartPending and is cleared after one attempt.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current-time text while playback is paused. It is started on the Paused state and
     * stopped, with the text made visible again, on the other states.
     */
    private BlinkTimer blinkTimer;
    /**
     * Refreshes the seek bar and time once a second while the service reports playing.
     */
    private Runnable progressRunnable;
    /**
     * Shared by all instances, because it is static. It answers isParentReachable.
     */
    private static ParentChecker parentLookup = new ParentChecker();
    
    /**
     * Sets the sentinels the rest of the class relies on: -1 for "no pending request", "no theme
     * index", "no rotation" and "no auto-play track", and false for all binding and dialog flags.
     */
    public Radio83224() {
        pendingType = -1;
        pendingIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        serviceBindingStarted = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        blinkOn = false;
        handler = new Handler();
        themeIndex = -1;
        playlistExpandable = false;
        lastRotation = -1;
        autoPlayTrack = -1;
        retainingInstance = false;
        progressPending = false;
        refreshNeeded = false;
        showingTrackInfo = false;

        // Called when the audio service binding completes. It reconciles the activity's playlist
        // with the service's playlist and then carries out any pending auto-play.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder binder) {
                // The binder must be a ServiceBinder. serviceRef may yield null, which is why
                // every step below checks audioService again.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Runs before the playlists are reconciled, so it changes the UI only if the
                // service already holds this playlist.
                updatePlaybackUi();
                // Resumes the blinking time text when the service is paused on this playlist,
                // matching what a Paused broadcast would do.
                if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinkTimer != null)
                    blinkTimer.start();

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing loaded, so it receives this playlist without
                    // starting playback. setAutoPlay(false) stops the hand-over from playing
                    // anything by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Same playlist: the activity and the adapter switch to the service's
                        // instance. Current index and playback state are then shared, and the list
                        // highlights what the service is doing. A different, non-empty service
                        // playlist is left alone.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The track from the launch intent takes precedence over plain auto-start.
                    // As in refreshTrackList, playback starts only when the service is stopped, or
                    // paused on a different playlist. Both flags are cleared after use, so each
                    // launch triggers playback at most once.
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Example: the service is paused on this same playlist, so mayAutoPlay is
                    // false and the user's paused track is not replaced. If it is paused on
                    // another playlist or stopped, the pending track starts.
                    boolean mayAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else
                    if (autoStartPending) {
                        if (mayAutoPlay)
                            playTrack(0);
                        autoStartPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared. audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                // The cache service reference comes through the same ServiceBinder pattern as the
                // audio service.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheConnected = true;
                // switchFile runs before mergeAndDelete, so the merge happens while the service
                // uses "audio_cache.dat".
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio83224_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Clearing cacheConnected lets the next onStart bind again.
                cacheConnected = false;
                connectionHelper = null;
            }
        };

        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick applies blinkOn and then inverts it, so consecutive ticks alternate
                // between visible and invisible.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the position each run and reposts itself one second later only while the
                // service is playing. A pause or stop therefore ends the loop without an explicit
                // cancel.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 means the service has no position, so 0:00 is shown. In both branches
                        // the seek bar receives the same position value.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000);
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1)
                            setCurrentTimeText(TimeFormatter.format(position));
                        else
                            setCurrentTimeText("0:00");

                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };
    }
    
    /**
     * Builds the "listening to" text for one item. Example: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". Title "Song" with album "LP" and nothing else gives
     * "Song (LP)". A remote item then gets a space and its uri appended. Without a title, the
     * description is just the uri. A null item gives an empty description. The result always goes
     * through the listening_to string resource.
     */
    private String describeTrack(AudioItem trackItem) {
        String description = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty. The values appear in the order album, artist, year, separated by ",
                // ".
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear)
                        description = description + year;
                    description += ")";
                } else
                    description = title;

                if (trackItem.isRemote())
                    description = ((description.length() > 0) ? (description + " ") : "") + trackItem.uri;
            } else {
                String fileName = trackItem.uri;
                if (fileName != null && fileName.length() > 0)
                    description = trackItem.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of the set-sound chain, after write-settings access. It checks storage write
     * permission and sets the sound at once when it is granted. Otherwise it asks, optionally
     * after a rationale dialog. The pending fields carry type and index until
     * onRequestPermissionsResult.
     */
    private void handleSetSoundRequest(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // Both pending fields are stored first, because the asynchronous dialog and permission
        // paths read them later instead of the parameters.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                switch (arg1) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType (1, 2 or 3), which
                                        // onRequestPermissionsResult switches on to choose the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio83224.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Refusing or dismissing the rationale drops the pending
                                        // request, so a later permission result or settings return
                                        // does not act on it.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1, 2 or 3 reach no case and only clear the pending fields.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. A saved copy older than
     * maxAgeInMilliseconds may be refused. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent launchIntent = new Intent("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.action.LOAD",
                null,
                this,
                Radio83224_PlaylistManager.class);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83224_playlist.json");
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(launchIntent);
    }

    // The track-info steps the Radio83224TrackInfoListener and
    // Radio83224ShowInfoRunnable helpers call by name.
    void resetTrackInfoState() {
        // Clearing both means a later cancel of dialog 3 and onSaveInstanceState see no lookup in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews() {
        // The next preparation of dialog 2 then scrolls the description back to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // The station's own track-info code has no step here.
    }

    /**
     * Final step of a live-stream lookup. It clears the lookup state and, on the handler's thread,
     * replaces the progress dialog with the details dialog. Example: item title "Station" with
     * song title "Tune" gives "Station", two line separators, then "Tune". Missing or empty
     * metadata leaves the title alone and the status section empty.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    final String lf = System.getProperty("line.separator");
                    // Identity comparison with the shared empty metadata instance, which callers
                    // pass when nothing was fetched.
                    if (info != null && info != StreamMetadata.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lf + lf + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status selects the online text. Listener counts and bitrate
                        // each go on their own line in the status section.
                        status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lf
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = status;
                    // Live streams have no artist, album or year, so those sections are emptied
                    // and dialog 2 hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons and switches on the button id. Dismissing
     * without a button reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the caller reports playing and the service holds this
     * playlist. In every other case the play button shows. Both buttons are looked up lazily and
     * skipped if absent from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the set-sound chain on API 23 and later. It explains the need and opens the
     * system write-settings screen for this package. onActivityResult with request code 50 resumes
     * the chain.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. It stores the mode under "PLAYLIST_MODE" by enum name. getPlayOrder
     * reads it back with valueOf, so renaming a ShuffleMode constant makes a stored value
     * unreadable.
     */
    private void setPlayOrder(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = newMode;
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = newMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                editor.putString(key, newMode.name());
                // commit writes synchronously, so a getPlayOrder call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets repeat mode on the service through its setter and on the playlist field, and stores the
     * enum name under "REPEAT_MODE". The load and expand broadcasts reset the playlist's
     * repeatMode to OFF rather than reading this key.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showToast(String message) {
        // Null or empty messages are dropped, and the first real message creates the shared Toast.
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Recolors the controls. A color of -1 means "use the toolbar theme's primary color". If no
     * toolbar theme is set, primaryColor then keeps its previous value. The accent is the theme's
     * secondary color for that primary.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
                primaryColor = color;
            }
        } else
            primaryColor = color;
        accentColor = primaryColor;

        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), primaryColor);
        }
        // These lookups use locals, so the cached button fields are neither filled nor replaced
        // here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Checks preconditions in a fixed order, showing a long toast and stopping at the first
     * failure: external storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a device with phone capability. It then hands the item, the playlist folder and
     * the type to SetRingtoneService.
     */
    private void setAsSound(int index, int androidType) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for any type other than alarm, notification or ringtone.
            // Callers pass only those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(androidType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(androidType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && androidType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", androidType);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily. If the layout has no such view, the text is silently not
     * shown.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the track in the playlist, gives the service this playlist and sends its play action
     * with TRACK_INDEX. The item is fetched through the adapter, so nothing happens if the adapter
     * has no item at that index or the service is not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the cached title view makes updatePlaybackUi read the service's
                // now-playing text again. That method sets the title only while this field is
                // null.
                trackTitleView = null;
                if (!serviceBound) {
                    // If the binding is gone, the play intent is reused to bind.
                    // onServiceConnected then refreshes the UI instead of the direct call below.
                    serviceBindingStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int androidType) {
        int resId = 0;
        switch (androidType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(androidType));
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83224");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && isPhoneCapable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83224_activity_title);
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
        // Class names read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the key "material".
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access was granted and a
     * request is still pending, the chain continues to the storage permission step. Otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    handleSetSoundRequest(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play, pause and stop go to the service as intents built from its own
     * action names. Previous and next go to the service only when it holds this playlist.
     * Otherwise they just move the playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so TRACK_INDEX refers
                // to this list. An empty list falls back to index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
                        3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83224");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlaylistPlaying also guarantees audioService is non-null in this branch.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including one read from the service, toggles to
            // SEQUENTIAL.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or mode counts as OFF.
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        boolean redrawList = false;
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                        // trackInfoItem.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // Set-sound requests first need write-settings access, which is always true
                    // below API 23. They then go through the storage permission step in
                    // handleSetSoundRequest.
                    if (canWriteSettings())
                        handleSetSoundRequest(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        handleSetSoundRequest(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        handleSetSoundRequest(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            text = describeTrack(item);
                            // Falls back to the app label when the track yields no text.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise be reused, and
                        // the track index in one request would overwrite another's.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83224_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                        // The autoplay intent carries a second PendingIntent that reloads the
                        // saved playlist, so the audio service can get the list back after the
                        // download finishes.
                        Intent loadIntent = Radio83224_PlaylistManager.createLoadIntent(this, "Radio83224_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0)
                        );

                        PendingIntent pendingAutoplayIntent = PendingIntent.getService(this,
                                requestCode,
                                autoplayIntent,
                                0);
                        if (pendingAutoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download-with-autoplay request goes out as a DOWNLOAD intent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingAutoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83224");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Download without autoplay. Live streams and non-downloadable items are
                    // skipped silently.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service. There is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            }
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83224");
                break;
            case 16: {
                // Groups 16 and 17 act only when the chosen row is the service's current track on
                // this playlist. Pausing or stopping another row does nothing.
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playlistIsPlaying = playlist.isSameAs(audioServicePlaylist) &&
                            playlist.isCurrentIndex(position);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playlistIsPlaying = playlist.isSameAs(audioServicePlaylist) &&
                            playlist.isCurrentIndex(position);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playlistIsPlaying = playlist.isSameAs(audioServicePlaylist) &&
                            playlist.isCurrentIndex(position);
                    // Rewinds the playing track and resets its stored cache progress. For a track
                    // that is not playing, only the cache progress is reset. Either way the list
                    // is redrawn to show the change.
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        redrawList = true;
                    } else
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        redrawList = true;
                    }
                    if (redrawList) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deleting works with or without the bound cache service, through a DELETE
                        // intent in the second case.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83224_activity_title);
        ViewStub controlsPlaceHolder = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPlaceHolder != null) {
            controlsPlaceHolder.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsPlaceHolder.setInflatedId(View.NO_ID);
            View controlsView = controlsPlaceHolder.inflate();
            if (controlsView == null) {
                controlsPlaceHolder.setVisibility(View.GONE);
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The label id is fetched only once, while it still holds the constructor's -1.
        if (themeIndex == -1)
            themeIndex = AppLabels.getLabelId(this);

        boolean loadTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a track-info lookup was interrupted by recreation.
            if (trackInfoItem != null)
                loadTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean launchedFromNotification = false;
        Intent launchIntent = getIntent();
        // Launch extras count only on a fresh start. A recreated activity must not auto-play the
        // launch track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification or recreating the activity never auto-starts track 0.
        autoStartPending = savedInstanceState == null && !launchedFromNotification;
        // When the manager is idle, the playlist is either requested from it or built at once.
        // When it is busy, its broadcast will deliver the playlist, and only the flags and the
        // refresh animation are set here.
        if (!Radio83224_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83224_track_types,
                    R.array.Radio83224_track_files);
            if (playlistExpandable) {
                long maximumMilliseconds;
                // 86400000 ms is 24 hours. While track-info state is being restored, 0 is passed
                // as the maximum age instead.
                if (!showingTrackInfo && !loadTrackInfo)
                    maximumMilliseconds = 86400000L;
                else
                    maximumMilliseconds = 0;
                // Keeps the refresh item in the options menu for manager-backed playlists.
                refreshNeeded = true;
                loadPlaylist(maximumMilliseconds);
            } else {
                // Resource-only playlists are built synchronously from the track arrays and shown
                // at once, with the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83224/radio_playlist_48";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio83224_track_files,
                        R.array.Radio83224_track_titles,
                        R.array.Radio83224_track_descriptions,
                        R.array.Radio83224_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio83224_track_types,
                        R.array.Radio83224_track_files);
                // refreshNeeded is set here only on a fresh start. A recreated activity has
                // already restored it from the bundle.
                refreshNeeded = playlistExpandable;
            }
            if (Radio83224_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColor use the toolbar theme's primary color until a swatch arrives
        // in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field, because onPrepareDialog and onSaveInstanceState work on this
                // view after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Both closing paths clear showingTrackInfo, so a recreation does
                                // not bring back the details dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog loading = new ProgressDialog(this);
                loading.setMessage(getString(R.string.getting_track_info));
                loading.setIndeterminate(true);
                loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and discards the dialog,
                        // so the lookup callback has no dialog left to remove.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = loading;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can restore it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83224");

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(shuffleMode, null);
                break;
            }
            case R.id.share: {
                Intent intent = null;
                String text = "";
                // While the service is active, the share text comes from its now-playing text. The
                // no-track placeholder counts as no text. A remote item's uri is appended.
                // Otherwise the current playlist item is described, and the app label is the last
                // fallback.
                if (audioService != null && audioService.isActive()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, audioTitle);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                        text = (text.length() > 0 ? text + " " : text) + item.uri;
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        text = describeTrack(item);
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(menuItem);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position so the next refreshTrackList, after resume or recreation,
        // scrolls back to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after layout, when the new
                                // description text has a height to scroll within.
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
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams fetch stream metadata only when the URI differs from
                    // lastBadHtml. Otherwise the details dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onMetadata(StreamMetadata info) {
                                    // Real metadata clears lastBadHtml. Without it a toast is
                                    // posted, but showTrackInfo still runs and shows the dialog
                                    // with the item's own title.
                                    if (info != null && info != StreamMetadata.empty())
                                        lastBadHtml = null;
                                    else if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio83224.this,
                                                        R.string.metadata_not_gathered,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        // Files use a track-info task. Assets are read through an asset file
                        // descriptor and other URIs by the remote task. The callback posts to the
                        // handler, because the result may arrive on another thread.
                        trackInfoItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String title = item.title;
                                            String artist = "";
                                            String album = "";
                                            String year = "";
                                            String description = item.description;
                                            if (info != null) {
                                                String rawTitle = item.title;
                                                String rawArtist = "";
                                                String rawAlbum = "";
                                                String rawYear = "";
                                                // Each field is read in its own try, so one failing
                                                // read keeps the default for that field and the
                                                // others are still copied.
                                                try {
                                                    rawTitle = info.title;
                                                } catch (Exception ignored) {}
                                                try {
                                                    rawArtist = info.artist;
                                                } catch (Exception ignored) {}
                                                try {
                                                    rawAlbum = info.album;
                                                } catch (Exception ignored) {}
                                                try {
                                                    rawYear = info.year;
                                                } catch (Exception ignored) {}
                                                // Null values become empty strings, which
                                                // onPrepareDialog treats as absent sections.
                                                title = rawTitle != null ? rawTitle : "";
                                                artist = rawArtist != null ? rawArtist : "";
                                                album = rawAlbum != null ? rawAlbum : "";
                                                year = rawYear != null ? rawYear : "";
                                            }

                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "a" and uri "b.mp3" open "a/b.mp3". A null or empty folder opens
                                // the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException x) {
                                // An asset that cannot be opened ends the lookup the same way
                                // missing metadata does: the progress dialog is removed and a
                                // toast is shown.
                                x.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio83224.this,
                                                    R.string.metadata_not_gathered,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    // Dialog 3 shown without a lookup item, for example after recreation, is
                    // closed with the not-gathered message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio83224.this,
                                    R.string.metadata_not_gathered,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, manager-backed playlists are refreshed according to
        // the manager's status: an expanded one is expanded again, and a saved one is reloaded
        // with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio83224_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // The flag is set before the base class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindingStarted stops a second bindService call while the first connection is
        // still pending.
        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent serviceStartIntent = new Intent(
                    "com.mivorio.dev278432.app416902.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(
                    serviceStartIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio83224_PlaylistManager.isBusy(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(darkVibrantColor);
    }
    
    @Override
    protected void onUserLeaveHint() {}
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends the manager an EXPAND request with a template playlist (path, modes, owner) and the
     * resource array ids. The manager saves the result after expanding. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent launchIntent = new Intent("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio83224_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83224/radio_playlist_48";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template goes through the manager's static current playlist, not through the intent.
        Radio83224_PlaylistManager.setCurrentPlaylist(expander.build());
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83224_track_files);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83224_track_titles);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83224_track_descriptions);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83224_track_types);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83224_playlist.json");
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, and restores the scroll position. If the service is connected, it then
     * tries the launch track or track 0, with the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83224));
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service is stopped, so the track plays. The service is paused on
                // another playlist, so it plays too. Paused on this playlist, it does not.
                // autoPlayTrack is cleared either way.
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            if (autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else
                return;
            autoStartPending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles service broadcasts about state, position, now-playing text and errors.
         * Everything is ignored unless the service holds this playlist, so another playlist's
         * playback never changes these controls.
         */
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            else
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev278432.app416902.extra.PLAYER_TYPE",
                        0);

                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break; // don't change track title
                        setTrackTitle("");
                        break;
                    // Preparing shows the new title and the pause button right away, and resets
                    // the time, before the audio actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing restarts the once-a-second progress loop through
                        // updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so row markers follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // A position broadcast updates the seek bar when one was looked up, and the time
                // text always.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else
            if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // An empty title falls back to the no-track string.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else
                if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    title = ""; // don't change track title
                setTrackTitle(title);
            } else
            if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                // The service's error message replaces the track title.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before `playlist` is replaced, so it compares the service with the old
                // list. A service without a playlist also counts as current.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Radio83224_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshTrackList();
                    // A loaded playlist is saved again straight away. The expanded case relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinkTimer != null)
                        blinkTimer.start();
                }
            } else
            if ("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else
            if ("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist expandedPlaylist = Radio83224_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshTrackList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else
            if ("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. A missing status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    private SharedPreferences getPrefs() {
        // A private preferences file shared by name. It is separate from getPreferences, which
        // holds the list scroll position.
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity",
            Context.MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getPlayOrder() {
        // Resolution order: the stored "PLAYLIST_MODE" name, then the playlist's mode, then the
        // service's mode, then SEQUENTIAL. A stored name that is no longer a ShuffleMode constant
        // makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null)
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The playlist's playback
            // state and current index are stored too when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this activity's playlist, whether or not audio is actually
        // playing.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access exists only from API 23 (M). Older versions always report true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as phone capable. Only PHONE_TYPE_NONE blocks
        // ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    private void stopRefreshAnimation() {
        // progressPending is cleared even without an item, so a later menu build does not start a
        // stale animation.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is refreshed only while
        // the cached title view is null, and the progress loop is started only while the service
        // is playing.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String timeString = "0:00";
                if (position != -1)
                    timeString = TimeFormatter.format(position);
                setCurrentTimeText(timeString);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static current playlist. The SAVE intent
        // then names the file to write.
        Intent launchIntent = new Intent("com.mivorio.dev278432.app416902.Radio83224.PlaylistManager.action.SAVE",
                null,
                this,
                Radio83224_PlaylistManager.class);
        launchIntent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83224_playlist.json");
        Radio83224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(launchIntent);
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Ends by giving newPlaylist to the service unless the service holds a playlist that is
        // not the same as newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares with the `playlist` field. When the service's playlist equals it, no
                // index is copied and only the state and hand-over below happen.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in newPlaylist, first as an
                    // item and then by uri. Example: the current item is at index 5 in the service
                    // but at index 3 in the new list, so index 3 is selected. If it is not found,
                    // the index stays unchanged.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePosition = newPlaylist.indexOf(currentItem);
                            if (servicePosition == -1)
                                servicePosition = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            servicePosition = -1;
                    }
                    if (newPlaylist.isValidIndex(servicePosition))
                        newPlaylist.setCurrentIndex(servicePosition);
                }
                // The service's playback state is copied, so list markers show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Brings each playlist entry's cache record into line with the files on disk and with what the
     * service is playing. It returns Boolean true when any record changed, and onPostExecute then
     * redraws the list. It stops early, returning changes so far, when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83224 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            // Returns false when there is no playlist or no bound cache service.
            if (activity.playlist == null || activity.audioCacheService == null)
                return false;

            boolean canStore = NetworkState.isAvailable();
            boolean canDownload = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // On another playlist, comparing with the empty item keeps any row from being
                // treated as the playing one.
                AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int songCount = activity.playlist.size();
                for (int i = 0; i < songCount; i++) {
                    if (isCancelled())
                        return modified;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String path = item.uri;
                    boolean isPlayingItem = item.isSameAs(playingItem);
                    if (activity.audioCacheService.isInCache(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                        // A complete record is cleared when storage is unavailable, it has no file
                        // name, or its file no longer exists.
                        if (cacheItem.complete) { // cache item is complete
                            if (!canStore ||
                                    activity.audioCacheService == null ||
                                    cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setComplete(path, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (canStore &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setComplete(path, true);
                            } else
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                            modified = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items are requested again only when downloads are allowed. Rows
                        // marked PLAYING or STREAMING that are not the service's current item
                        // become STOPPED.
                        if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.audioCacheService.requestDownload(item.uri);
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !isPlayingItem)) {
                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }
                    // The playing item's state is set from the service: STREAMING or PLAYING while
                    // playing, PAUSED when paused. In any other service state the record is left
                    // unchanged.
                    if (isCurrentPlaylist && isPlayingItem) {
                        CacheItem.CacheState cacheState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                cacheState = CacheItem.CacheState.STREAMING;
                            else
                                cacheState = CacheItem.CacheState.PLAYING;
                        } else if (activity.audioService.isPaused())
                            cacheState = CacheItem.CacheState.PAUSED;
                        else
                            continue;
                        activity.audioCacheService.setStatus(path, cacheState);
                        modified = true;
                    }
                }
            } else {
                // Without a service, only the file checks run. Playback states are not touched.
                int songCount = activity.playlist.size();
                for (int i = 0; i < songCount; i++) {
                    if (isCancelled())
                        return modified;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String path = item.uri;
                    if (activity.audioCacheService.isInCache(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                        if (cacheItem.complete) {  // cache item is complete
                            if (!canStore ||
                                    activity.audioCacheService == null ||
                                    cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setComplete(path, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (canStore &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setComplete(path, true);
                            } else
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not touch the list, which may belong to a stopped activity.
            if (isCancelled())
                return;
            boolean updateUI = (Boolean) result;
            if (updateUI && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
